/*
 * Runs jobs on a ThreadPoolExecutor whose work queue is a PriorityBlockingQueue ordered by
 * ImportantComparator, so the waiting job with the lowest getPriority value is taken first.
 * Runnables given to execute() are queued as they are and so must implement Important themselves.
 * Callables and runnables given to submit() go through newTaskFor, which wraps them in a
 * PriorityTask that carries their priority, or 0 when they are not Important. Only the order of
 * waiting jobs changes; a running job is never displaced by a more urgent one.
 */
package ch.torrivo.bee.workflowmanager.queues;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Implements a <code>ThreadPoolExecutor</code> with a priority queue. </p>
 * Tasks submitted to this executor need to implement the <code>Important</code>
 * interface which marks objects with a priority level (== long).
 */
public class PriorityExecutor extends ThreadPoolExecutor
{

    // ----------------------------------------------------------------
    // INNER CLASSES
    // ----------------------------------------------------------------

    public interface Important extends Runnable
    {
        /**
         * Smaller values run earlier: an entry returning 0 is taken before one returning 5.
         */
        long getPriority();
    }

    /**
     * Orders the work queue by priority. Every Runnable that reaches the queue must implement
     * Important, since the comparator casts without checking; the tasks of submit() do.
     */
    private static class ImportantComparator implements Comparator<Runnable>
    {
        @Override
        public int compare(Runnable o1, Runnable o2)
        {
            // Long.compare cannot overflow the way a subtraction of two longs can. Ties, such as
            // two entries of priority 0, leave the order to PriorityBlockingQueue, which does not
            // keep submission order.
            return Long.compare(((Important) o1).getPriority(), ((Important) o2).getPriority());
        }
    }

    private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>>, Important
    {
        private final long priority;

        public PriorityTask(long priority, Callable<T> callable)
        {
            super(callable);
            this.priority = priority;
        }

        public PriorityTask(long priority, Runnable runnable, T result)
        {
            super(runnable, result);
            this.priority = priority;
        }

        @Override
        public int compareTo(PriorityTask<T> o)
        {
            // Puts a larger priority first. The work queue is built with ImportantComparator, so
            // the comparator, not this method, decides which task runs next.
            long diff = o.priority - priority;
            return 0 == diff ? 0 : 0 > diff ? -1 : 1;
        }

        @Override
        public long getPriority()
        {
            return priority;
        }
    }

    // ----------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------

    public PriorityExecutor()
    {
        // With no core threads and an unbounded queue, every offer succeeds, so ThreadPoolExecutor
        // only starts a worker when none is running and never goes beyond one thread.
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(11, new ImportantComparator()));
    }

    public PriorityExecutor(int poolSize)
    {
        // Fixed pool of poolSize threads. The 60 second keep-alive applies only to threads above
        // the core size, and there are none. The 11 is only the queue's starting capacity, not a
        // limit.
        super(poolSize, poolSize, 60L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(11, new ImportantComparator()));
    }

    public PriorityExecutor(ThreadFactory threadFactory)
    {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
                new ImportantComparator()), threadFactory);
    }

    public PriorityExecutor(RejectedExecutionHandler handler)
    {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
                new ImportantComparator()), handler);
    }

    public PriorityExecutor(ThreadFactory threadFactory, RejectedExecutionHandler handler)
    {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
                new ImportantComparator()), threadFactory, handler);
    }

    // ----------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ----------------------------------------------------------------

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
    {
        if (callable instanceof Important)
        {
            return new PriorityTask<T>(((Important) callable).getPriority(), callable);
        }
        // Callables that are not Important get priority 0, which puts them ahead of any entry with
        // a positive priority.
        return new PriorityTask<T>(0, callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
    {
        if (runnable instanceof Important)
        {
            return new PriorityTask<T>(((Important) runnable).getPriority(), runnable, value);
        }
        return new PriorityTask<T>(0, runnable, value);
    }
}
