/*
 * Resolves task errors by retrying. prepareTask wraps a plain TaskImpl into a RetryableTask with
 * number 1. createTaskForResubmission wraps the same parent into a new RetryableTask with the next
 * number until MAX_RETRIES is reached, registering each wrapper through addRealTask. When no
 * further try is made, the parent takes over the finished wrapper's state and null is returned.
 */
package ch.torrivo.bee.workflowmanager.tasks;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

public class RetryErrorResolver implements TaskErrorResolver
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            RetryErrorResolver.class);
    /**
     * prepareTask gives number 1 and the check below allows 2 and 3, so a task runs at most three
     * times.
     */
    private static final int MAX_RETRIES = 3;

    @Override
    public Task createTaskForResubmission(Task t)
    {
        if (t instanceof RetryableTask) // only retryable tasks have errors to resolve
        {
            RetryableTask boxedTask = (RetryableTask) t;

            if (boxedTask.getRetryNumber() < MAX_RETRIES)
            {
                try
                {
                    Task newTask =
                            new RetryableTask(boxedTask.getParent(), boxedTask.getRetryNumber() + 1);
                    // t is a RetryableTask here, whose addRealTask forwards to its parent, so the
                    // new wrapper is registered on the original task.
                    t.addRealTask(newTask);

                    return newTask;
                } catch (FileSystemException e)
                {
                    operationLogger.error("Failed to box task " + t.getName(), e);

                    // we have to fail the task
                    boxedTask.getParent().changeState(t.getState());
                    return null;
                }
            } else
            {
                // we have not enough retries left, fail
                boxedTask.getParent().changeState(t.getState());
            }

        }

        // Tasks that are not RetryableTask are never resubmitted.
        return null;
    }

    @Override
    public Task prepareTask(Task t)
    {
        if (t instanceof TaskImpl) // only basic tasks will have errors
        {
            try
            {
                Task newTask = new RetryableTask((TaskImpl) t, 1); // first retry
                t.addRealTask(newTask);
                return newTask;
            } catch (FileSystemException e)
            {
                operationLogger.error("Failed to box task " + t.getName(), e);
            	// If wrapping fails, the unwrapped task is returned and runs without retry
            	// support.
            	return t;
            }
        }

        return t;
    }
}
