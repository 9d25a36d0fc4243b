package ch.torrivo.bee.workflowmanager.workflow;

/**
 * Unlike ModuleState and TaskState these values have no parent groups; each is checked by direct
 * comparison. COMPLETE, WARNING and ERROR are end states after the workflow completed, told apart
 * by what the module checks found.
 */
public enum WorkflowState
{
    /**
     * This is the first state that the workflow takes when it is created
     */
    READY,
    
    /**
     * This state represents a workflow that was submitted in the queue, but it is waiting for its initial submission
     * job to start. This state does not apply when the initial input preparation phase is done on the local machine
     * (driver).
     */
    PENDING,

    /**
     * At least one of the workflow's modules is actually running
     */
    RUNNING,

    /**
     * The workflow was aborted. This can occur either automatically, when one of the modules fails or by the user.
     */
    ABORTED,

    /**
     * This state occurs when the workflow was suspended (on demand)
     */
    SUSPENDED,

    /**
     * The workflow completed. Additional checks in modules were done and no errors were encountered.
     */
    COMPLETE,

    /**
     * The workflow completed. Additional checks in modules were done and no errors were encountered, but some warnings
     * were issued.
     */
    WARNING,

    /**
     * The workflow completed. Additional checks in modules were done and some errors were encountered.
     */
    ERROR
}
