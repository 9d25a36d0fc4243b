/*
 * Accepts tasks, runs each step of their life cycle on a PriorityExecutor, and reacts to the state
 * changes the tasks report back as observers. execute lets the error resolver prepare a task, then
 * submit puts it in the shared tasks set, subscribes this queue to it and queues a
 * SubmissionQueueEntry. Each entry's state change returns through update, which queues the next
 * entry while the task is in the queue or DONE. A failed or validated task is released: removed
 * from the set, unsubscribed and uncounted. After close or stop, handleTask drops new entries
 * because the executor is shut down.
 */
package ch.torrivo.bee.workflowmanager.queues;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.queues.rms.RMSHandler;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskErrorResolver;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Encapsulates an asynchronous queue to submit jobs to external system
 * 
 */
public class SubmissionQueue implements Observer
{
    
    /**
     * Default minimum gap in milliseconds, 5000, between two status polls of one task, enforced by
     * SubmissionQueueEntry.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 5 * 1000;
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            SubmissionQueue.class);
    
    /**
     * Shared by every entry and abort job, so executor threads call it concurrently.
     */
    private final RMSHandler rmsHandler;
    private final PriorityExecutor executor;
    /**
     * Raised once per submit and lowered once per release, so a resubmitted task counts as a new
     * one.
     */
    private final AtomicInteger taskCounter;
    private final TaskErrorResolver errorResolver;
    /**
     * Passed to every SubmissionQueueEntry as the polling gap.
     */
    private final long checkInterval;
    
    // The set keeps the tasks that are still under processing in order to
    // communicate with rms; executor threads change it while others iterate it
    private Set<Task> tasks;
    
    /**
     * Constructor
     * 
     * @param rmsHandler
     * @param errorResolver handler for tasks with failure
     * @param queueSize size of the executor's queue
     */
    public SubmissionQueue(RMSHandler rmsHandler, TaskErrorResolver errorResolver, int queueSize)
    {
        this(rmsHandler, errorResolver, queueSize, DEFAULT_CHECK_INTERVAL);
    }
    
    public SubmissionQueue(RMSHandler rmsHandler, TaskErrorResolver errorResolver, int queueSize, long checkInterval)
    {
        this.rmsHandler = rmsHandler;
        this.errorResolver = errorResolver;
        this.executor = new PriorityExecutor(queueSize);
        this.taskCounter = new AtomicInteger();
        // A concurrent key set, so iterating it in abortTasks and killAllTasks does not fail while
        // executor threads add or remove tasks.
        this.tasks = ConcurrentHashMap.newKeySet();
        this.checkInterval = checkInterval;
    }
    
    /**
     * Marks the task for execution and submits it to the remote system.
     * 
     * @param task
     */
    public void execute(Task task)
    {
        operationLogger.debug("{}: Task is submitted.", task.getLoggingContext());
        // prepareTask may return a different object, and only the returned task is tracked and
        // submitted.
        task = errorResolver != null ? errorResolver.prepareTask(task) : task;
        submit(task);
    }
    
    private void submit(Task task)
    {
        // The task is stored and observed before its first entry is queued, because the entry may
        // change the state on another thread at once, and an update fired before subscribing would
        // be lost.
        tasks.add(task);
        
        task.addObserver(this);
        
        handleTask(task);
        
        taskCounter.incrementAndGet();
    }
    
    private void handleTask(Task task)
    {
        
        // Once shut down, the step is skipped silently; the task stays in the set and in the
        // counter.
        if (executor.isShutdown())
        {
            return;
        }
        
        // The entry reads the task state when it runs, not now, so one method serves submission,
        // polling and validation.
        executor.execute(new SubmissionQueueEntry(task, rmsHandler, checkInterval));
    }
    
    @Override
    public void update(Observable obs, Object arg)
    {
        if (obs instanceof Task)
        {
            final Task task = (Task) obs;
            
            // A failed task is logged as an error and possibly replaced; the failed one is still
            // released below.
            if (task.getState().isFailed())
            {
                handleFailedTask(task);
            } else
            {
                // VALIDATION_WARNING is logged as a warning on every notification; other states
                // are logged only when they differ from the previous state, so repeated polls with
                // an unchanged state stay quiet.
                if (task.getState().equals(TaskState.VALIDATION_WARNING))
                {
                    operationLogger.warn("{}: State of the task has changed to {}", task.getLoggingContext(),
                            task.getState());
                } else if (!task.getState().equals(task.getPreviousState()))
                {
                    operationLogger.info("{}: State of the task has changed to {}", task.getLoggingContext(),
                            task.getState());
                }
            }
            
            // DONE schedules one more entry, which validates the task; in-queue states schedule
            // the next status poll.
            if ((task.getState().isInQueue()) || (task.getState().equals(TaskState.DONE)))
            {
                handleTask(task);
            }
            
            // Release comes after any scheduling above, so a failed task's replacement is already
            // counted when the original is uncounted, for example 3 to 4 and back to 3.
            if (task.getState().isValidationDone() || task.getState().isFailed())
            {
                releaseTask(task);
            }
        }
    }
    
    private void handleFailedTask(final Task task)
    {
        operationLogger.error("{}: State of the task has changed to {}", task.getLoggingContext(), task.getState());
        // Without a resolver, or when it returns null, the failed task is not resubmitted.
        final Task fixedTask = errorResolver != null ? errorResolver.createTaskForResubmission(task) : null;
        if (fixedTask != null)
        {
            submit(fixedTask);
        }
    }
    
    private void releaseTask(final Task task)
    {
        tasks.remove(task);
        task.deleteObserver(this);
        taskCounter.decrementAndGet();
    }
    
    /**
     * Only tasks currently in an in-queue state are aborted; others are ignored.
     */
    public void abortTasks(List<Task> tasks)
    {
        Set<String> ids = new HashSet<String>();
        for (final Task t : tasks)
        {
            if (t.getState().isInQueue())
            {
                operationLogger.debug(t.getLoggingContext() + ":Aborting task.");
                ids.add(t.getJobId());
                // The abort runs on the executor and reports priority 0, below any lastRefreshed
                // timestamp that poll entries report.
                executor.execute(new PriorityExecutor.Important()
                {
                    @Override
                    public void run()
                    {
                        
                        try
                        {
                            // The state is checked again because the task may have left the queue
                            // between scheduling and running.
                            if (t.getState().isInQueue())
                            {
                                operationLogger.debug(t.getLoggingContext() + ": " + "Call rms handler to abort task: ");
                                rmsHandler.abort(t);
                            } else
                            {
                                operationLogger.debug(t.getLoggingContext() + ": "
                                        + "Not Call rms handler to abort because it's in status: " + t.getState());
                            }
                            
                        } catch (ClusterException e)
                        {
                            operationLogger.error(t.getLoggingContext() + ": " + "Couldn't abort", e);
                        }
                        
                    }
                    
                    @Override
                    public long getPriority()
                    {
                        return 0;
                    }
                });
            }
        }
        // Tracked tasks are matched by job id and released at once, before the abort jobs run, so
        // the ABORTED state set by the handler no longer reaches update.
        List<Task> tasksToRemove = new ArrayList<Task>();
        for (Task t : this.tasks)
        {
            if (ids.contains(t.getJobId()))
            {
                tasksToRemove.add(t);
            }
        }
        for (Task t : tasksToRemove)
        {
            releaseTask(t);
        }
    }
    
    /**
     * @return number of pending tasks in queue
     */
    public int getTaskCounter()
    {
        // NOTE: it will give approximate result
        return taskCounter.get();
    }
    
    /**
     * Closes queue by shutting down its executor
     */
    public void close()
    {
        // Unlike stop, it neither waits for running entries nor aborts jobs nor exits the handler
        // session.
        executor.shutdown();
    }
    
    public void stop()
    {
        try
        {
            executor.shutdown();
            // Waits at most 30 seconds for running entries. Jobs still queued afterwards are
            // killed, and the session is closed after that, also when the wait is interrupted.
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e)
        {
            // The interrupt flag is restored, and stopping continues with killing jobs and exiting
            // the session.
            Thread.currentThread().interrupt();
        }
        try
        {
            // killAllTasks handles its own per-task errors, so this catch covers only exitSession,
            // whose failure is logged and not rethrown.
            killAllTasks();
            rmsHandler.exitSession();
        } catch (ClusterException e)
        {
            operationLogger.error("Failed to exit from rms hanlder's session", e);
        }
    }
    
    /**
     * Runs on the calling thread because the executor is already shut down; a failed abort is
     * logged and the loop goes on with the next task.
     */
    private void killAllTasks()
    {
        for (Task t : tasks)
        {
            if (t.getState().isInQueue())
            {
                try
                {
                    rmsHandler.abort(t);
                } catch (ClusterException e)
                {
                    operationLogger.error(t.getLoggingContext() + ": " + "Couldn't abort", e);
                }
            }
        }
    }
}
