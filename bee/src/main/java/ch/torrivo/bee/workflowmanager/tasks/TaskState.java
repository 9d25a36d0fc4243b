package ch.torrivo.bee.workflowmanager.tasks;

/**
 * Full state model for all Grid Jobs.
 * 
 */
public enum TaskState {

    /**
     * This state refers to a freshly created task that was not yet submitted.
     */
    READY_FOR_SUBMISSION(),

    /**
     * This state refers to all tasks that queue at the cluster for execution. This state remains as long as the tasks
     * are waiting for the computation nodes.
     */
    IN_THE_QUEUE(),

    /** Initial state of grid job. */
    SUBMITTED(IN_THE_QUEUE),

    /** Jobs with this state are waiting for the computation nodes */
    PENDING(IN_THE_QUEUE),

    /** When job is executing on grid. */
    RUNNING(IN_THE_QUEUE),

    /**
     * When job is successfully executed on grid. This state does not refer to the output validation.
     */
    DONE(),
    /**
     * State when the task is waiting in the queue, but it does not execute while in this state.
     */
    SUSPENDED(IN_THE_QUEUE),

    /**
     * State when the task is waiting in the queue, but it does not execute while in this state.
     */
    ON_HOLD(IN_THE_QUEUE),
    /** When job stoped or some error was reported. */
    FAILED(),

    /**
     * ABORTED has no parent, so both isFailed() and isInQueue() return false for it.
     */
    ABORTED(),
    
    /**
     * The task is done the additional output validation
     */
    VALIDATION_DONE(),
    
    /**
     * The validation of the output was ok
     */
    VALIDATION_OK(VALIDATION_DONE),

    /**
     * The validation of the output yielded warnings
     */
    VALIDATION_WARNING(VALIDATION_DONE),

    /**
     * The validation of the task's output yielded errors
     */
    VALIDATION_ERROR(FAILED);

    /**
     * Null for the parameterless constructor, which leaves the parent unset; a null parent ends
     * the upward walk in is().
     */
    private TaskState parent;

    TaskState()
    {
    }

    TaskState(TaskState parent)
    {
        this.parent = parent;
    }

    /**
     * Walks from this state up through its parents; true when other is this state or one of its
     * ancestors. Null never matches.
     */
    private boolean is(final TaskState other)
    {
        if (other == null)
        {
            return false;
        }

        for (TaskState t = this; t != null; t = t.parent)
            if (other == t)
                return true;

        return false;
    }

    public boolean isInQueue()
    {
        return is(IN_THE_QUEUE);
    }
    
    public boolean isValidationDone()
    {
        return is(VALIDATION_DONE);
    }

    public boolean isFailed()
    {
        return is(FAILED);
    }

}
