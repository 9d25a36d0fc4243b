package ch.torrivo.bee.workflowmanager.tasks;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.queues.rms.RMSHandler;

import org.slf4j.Logger;

/**
 * Retries like RetryErrorResolver and, when a task ran longer than its runtime limit, raises the
 * limit so the next try gets a longer queue.
 */
public class RuntimeCheckerErrorResolver extends RetryErrorResolver
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            RuntimeCheckerErrorResolver.class);

    /**
     * Milliseconds in one minute, used to convert run times to the minutes used by getMaxRuntime.
     */
    private static final long MILLISEC_IN_MIN = 1000 * 60;

    private final RMSHandler rmsHandler;

    public RuntimeCheckerErrorResolver(RMSHandler rmsHandler)
    {
        super();

        this.rmsHandler = rmsHandler;
    }

    @Override
    public Task createTaskForResubmission(Task t)
    {
        Task task = super.createTaskForResubmission(t);

        if (task == null)
        {
            // no resubmission, nothing to adjust
            return null;
        }

        // compute real runtime in minutes
        int realRuntime = (int) ((t.getFinishTime() - t.getStartTime()) / MILLISEC_IN_MIN);

        // A start time of 0 means the task never started, and a run below its limit did not fail
        // from a timeout.
        if (t.getStartTime() == 0 || realRuntime < t.getExecutable().getMaxRuntime())
        {
            // something else happened
            return task;
        }

        String requiredQueue = null;
        String askedQueue = null;

        try
        {
            requiredQueue = rmsHandler.getQueueNameForRuntime(realRuntime);
            askedQueue = rmsHandler.getQueueNameForRuntime(t.getExecutable().getMaxRuntime());
        } catch (ClusterException e)
        {
            operationLogger.error("{}: Could not find a suitable queue.", task.getLoggingContext(), e);
            // Without a queue (e.g. the local handler has none) the task is retried with its runtime as it is.
            return task;
        }

        // The runtime is raised only when the real runtime needs a different queue than the one
        // asked for.
        if (!requiredQueue.equals(askedQueue))
        {
        	int requestedRuntime = task.getExecutable().getMaxRuntime();
        	
        	// update runtime for the next execution
            task.getExecutable().setMaxRuntime(realRuntime);
            
            operationLogger.error("{}: Runtime requirement of task was set to '{}'. Original was '{}' minutes. Note: please fix your workflow to avoid unnessecary submission to too short queue!", task.getLoggingContext(), realRuntime, requestedRuntime);
        }

        return task;
    }

    @Override
    public Task prepareTask(Task t)
    {
        // this is a first try, we don't have to check anything
        return super.prepareTask(t);
    }
}
