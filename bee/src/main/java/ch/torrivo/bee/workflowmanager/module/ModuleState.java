package ch.torrivo.bee.workflowmanager.module;

/**
 * States of a module; each state may belong to a parent state group.
 */
public enum ModuleState {

	/**
	 * Plain constants such as READY have no parent and act as groups; the ones listed after them
	 * name their group as parent, so each is also a member of that group.
	 */
	READY(),
	START_READY(READY), INPUT_PREPARATION_READY(READY),
	
	/**
	 * The is() helper walks parent links only, so RUNNING answers isRunning() itself while its
	 * sub states do so through their parent.
	 */
	RUNNING(),
	INPUT_PREPARATION_RUNNING(RUNNING), PREPROCESS_RUNNING(RUNNING), PROCESS_RUNNING(RUNNING),
	TASK_CREATION_RUNNING(RUNNING), TASK_SUBMISSION_RUNNING(RUNNING), POST_CHECK_RUNNING(RUNNING),
	RESULTS_STAGING_RUNNING(RUNNING), STORAGE_RUNNING(RUNNING),
	
    DONE(), INPUT_PREPARATION_DONE(DONE), PREPROCESS_DONE(DONE), PROCESS_DONE(DONE),
    TASK_CREATION_DONE(DONE), TASK_SUBMISSION_DONE(DONE), POST_CHECK_DONE(DONE),
    RESULTS_STAGING_DONE(DONE), STORAGE_DONE(DONE),	    
	
    ERROR(), INPUT_PREPARATION_ERROR(ERROR), PREPROCESS_ERROR(ERROR), PROCESS_ERROR(ERROR),
    TASK_CREATION_ERROR(ERROR), TASK_SUBMISSION_ERROR(ERROR), TASK_VALIDATION_ERROR(ERROR), POST_CHECK_ERROR(ERROR),
    RESULTS_STAGING_ERROR(ERROR), STORAGE_ERROR(ERROR),	
	
    WARNING(), TASK_VALIDATION_WARNING(WARNING), POST_CHECK_WARNING(WARNING),
    STORAGE_WARNING(WARNING),
    
	COMPLETE(),
	
	ABORTED(),
	
	/**
     * This state is reached when the user suspends the workflow.
     */
    SUSPENDED();
    
    private final ModuleState parent;	

    ModuleState() {
        parent = null;
    };

    ModuleState(ModuleState parent) {
        this.parent = parent;
    }

    public boolean isError() {
        return is(ERROR);
    }
    
    public boolean isWarning() {
    	return is(WARNING);
    }
    
    public boolean isDone() {
    	return is(DONE);
    }
    
    public boolean isRunning() {
    	return is(RUNNING);
    }
    
    public boolean isReady() {
    	return is(READY);
    }

    public boolean isComplete() {
        return is(COMPLETE);
    }

    public boolean isAborted() {
        return is(ABORTED);
    }
    
    public boolean isStartingState()
	{
		// Only these two READY sub states count as starting points; READY itself does not.
		return this==START_READY||this==INPUT_PREPARATION_READY;
	}

    /**
     * Walks from this state up through its parents; true when other is this state or one of its
     * ancestors.
     */
    private boolean is( final ModuleState other ) {
    	// null is not a state, stops the loop below!
    	if(other==null) {
    		return false;
    	}

        // Ends when a state without a parent is reached, so the walk is at most two steps in this
        // enum.
        for (ModuleState t = this; t != null; t = t.parent)
            if (other == t)
                return true;

        return false;
    }
}
