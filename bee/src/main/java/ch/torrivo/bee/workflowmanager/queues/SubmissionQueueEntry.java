/*
 * One executor job for one step of a task: submit when READY_FOR_SUBMISSION, poll the job status
 * when in queue, validate when DONE, and do nothing in other states. Submission and polling go
 * through ExponentialBackOff with rmsHandler.init as recovery. The resulting state change reaches
 * SubmissionQueue.update through the task's observers, which queues the next entry.
 */
package ch.torrivo.bee.workflowmanager.queues;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.Retryable;
import ch.torrivo.bee.workflowmanager.queues.rms.RMSHandler;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import org.slf4j.Logger;

class SubmissionQueueEntry implements PriorityExecutor.Important
{
    
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            SubmissionQueueEntry.class);
    
    private final Task task;
    private final long checkInterval;
    private final RMSHandler rmsHandler;
    
    public SubmissionQueueEntry(Task task, RMSHandler rmsHandler, long checkInterval)
    {
        this.task = task;
        this.rmsHandler = rmsHandler;
        this.checkInterval = checkInterval;
    }
    
    @Override
    public void run()
    {
        
        if (task.getState().equals(TaskState.READY_FOR_SUBMISSION))
        {
            submit();
        } else if (task.getState().isInQueue())
        {
            // Polls are spaced by checkInterval since the last refresh: with 5000 and a refresh
            // 2000 ms ago, the thread sleeps 3000 ms; after an interrupted sleep the check still
            // runs.
            if (System.currentTimeMillis() - task.lastRefreshed() < checkInterval)
            {
                try
                {
                    Thread.sleep(checkInterval - (System.currentTimeMillis() - task.lastRefreshed()));
                } catch (InterruptedException e)
                {
                    operationLogger.warn("Sleep got interrupted.", e);
                }
            }
            checkStatus();
        } else if (task.getState().equals(TaskState.DONE))
        {
            task.validate();
        }
        
    }
    
    private void checkStatus()
    {
        try
        {
            // ExponentialBackOff drives the Retryable, where execute does the call and recover
            // re-runs rmsHandler.init, which is a no-op for DRMAAHandler.
            new ExponentialBackOff(operationLogger).execute(new Retryable()
            {
                
                @Override
                public void recover() throws Exception
                {
                    rmsHandler.init();
                }
                
                @Override
                public void execute() throws Exception
                {
                    rmsHandler.refreshJobStatus(task);
                }
            });
        } catch (Exception e)
        {
            // A polling failure is only logged and leaves the task state untouched, unlike a
            // submission failure.
            operationLogger.error(task.getLoggingContext() + ": JobStatus updated failed.", e);
        }
    }
    
    private void submit()
    {
        try
        {
            new ExponentialBackOff(operationLogger).execute(new Retryable()
            {
                @Override
                public void recover() throws Exception
                {
                    rmsHandler.init();
                }
                
                @Override
                public void execute() throws Exception
                {
                    rmsHandler.submit(task);
                }
            });
        } catch (Exception e)
        {
            operationLogger.error(task.getLoggingContext() + ": Job submission failed.", e);
            // Marking the task FAILED notifies SubmissionQueue, which may resubmit it through the
            // error resolver and then releases it.
            task.changeState(TaskState.FAILED, "Submission failure: " + e.getMessage());
        }
    }
    
    @Override
    public long getPriority()
    {
        // The last refresh time is the priority, so tasks with older refreshes report lower values
        // than recently polled ones.
        return task.lastRefreshed();
    }
    
}
