package ch.torrivo.bee.workflowmanager.tasks;

/**
 * Decides how tasks are wrapped before their first run and whether a finished task is run again.
 */
public interface TaskErrorResolver
{

    /**
     * Prepares the task for the first execution (for example boxing)
     */
    public Task prepareTask(Task t);

    /**
     * Generate a new task for the repetition based on the finished one
     * and some rules
     * 
     * @return (null if no new task should be submitted)
     */
    public Task createTaskForResubmission(Task t);

}
