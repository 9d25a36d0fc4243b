package ch.torrivo.bee.workflowmanager;

import ch.torrivo.bee.workflowmanager.workflow.Workflow;
import ch.torrivo.bee.workflowmanager.workflow.WorkflowImpl;

import java.io.Serializable;
import java.util.Collection;

/**
 * Class used to store the copies of the workflow objects.
 */
class WorkflowStore implements Serializable
{
    /**
     * Fixed so that stored instances stay readable when the class changes in compatible ways.
     */
    private static final long serialVersionUID = -3068893894845220716L;

    private WorkflowImpl[] workflows;
    
    /**
     * Fills itself with the given workflow collection
     * 
     * @param values the workflows to copy
     */
    public WorkflowStore(Collection<Workflow> values)
    {
        // Every element must be a WorkflowImpl; any other Workflow type causes an
        // ArrayStoreException here.
        setWorkflows(values.toArray(new WorkflowImpl[values.size()]));
    }
    
    /**
     * @return the workflows
     */
    public WorkflowImpl[] getWorkflows()
    {
        // Returns the internal array itself, so changes made by the caller show up in the store.
        return workflows;
    }
    
    /**
     * @param workflows the workflows to set
     */
    public void setWorkflows(WorkflowImpl[] workflows)
    {
        this.workflows = workflows;
    }
    

}
