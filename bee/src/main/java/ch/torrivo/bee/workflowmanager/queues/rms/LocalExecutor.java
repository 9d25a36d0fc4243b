/*
 * Runs tasks as local operating-system processes instead of cluster jobs. submit wraps each task
 * in a ProcessExecution, gives it the next number from a counter as its job id, records it in a
 * map under that id and hands it to a fixed-size thread pool. At most the configured number of
 * tasks run at once, and the rest wait in the pool's queue. abort and exitSession reach executions
 * through the map. refreshJobStatus does nothing because each ProcessExecution sets its task's
 * state itself.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * RMSHandler implementation running tasks as local processes.
 * 
 */
public class LocalExecutor extends RMSHandler
{
    private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, LocalExecutor.class);

    private final int allowedNumberOfConcurrentProcesses;

    private ExecutorService executor;

    /**
     * Starts at 0, so the first job id is "1"; init() resets it.
     */
    private AtomicInteger processCounter;

    private Map<String, ProcessExecution> processes;

    /**
     * Uses the no-argument RMSHandler constructor, so the queue mapping is empty and the native
     * specification is null.
     */
    public LocalExecutor(SystemConfig config) throws ClusterException
    {
        allowedNumberOfConcurrentProcesses = config.getRMSAllowedNumberOfConcurrentProcesses();
        init();
    }

    @Override
    public void submit(Task task) throws ClusterException
    {
        ProcessExecution process = new ProcessExecution(task);
        task.setJobId(String.valueOf(processCounter.incrementAndGet()));
        processes.put(task.getJobId(), process);
        log.debug("{}: new process for local execution was created.", task.getLoggingContext());

        // If all pool threads are busy, the execution waits in the queue until a thread frees up.
        executor.execute(process);
    }

    @Override
    public void abort(Task task) throws ClusterException
    {
        ProcessExecution process = processes.get(task.getJobId());
        if (process != null)
        {
            process.abort();
        } else
        {
            log.warn("{}: wrong task id, task couldn't not be aborted.", task.getLoggingContext());
        }
    }

    @Override
    public void refreshJobStatus(Task task) throws ClusterException
    {
    }

    @Override
    public void init() throws ClusterException
    {
        // Executors.newFixedThreadPool throws IllegalArgumentException when the configured count
        // is zero or negative.
        executor = Executors.newFixedThreadPool(allowedNumberOfConcurrentProcesses);
        processCounter = new AtomicInteger();
        processes = new HashMap<>();
    }

    @Override
    public void exitSession() throws ClusterException
    {
        // shutdownNow drops queued executions and interrupts running threads. Interrupts alone do
        // not end a ProcessExecution, so each one is aborted to mark it ABORTED and destroy its
        // process.
        executor.shutdownNow();
        for (ProcessExecution p : processes.values())
        {
            p.abort();
        }
    }
}
