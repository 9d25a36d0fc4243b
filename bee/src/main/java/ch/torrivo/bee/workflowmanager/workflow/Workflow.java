package ch.torrivo.bee.workflowmanager.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.Loggable;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.module.Module;

import java.io.File;
import java.util.List;
import java.util.Observer;

/**
 * Generic interface outlining a workflow
 */
public interface Workflow extends Observer, Loggable
{
    /**
     * @return Id of the process this workflow runs in
     */
    public String getProcessId();

    /**
     * @return The name of this workflow
     */
    public String getName();

    /**
     * @return The name of an authorizing user (a user who initiated the workflow)
     */
    public String getAuthor();

    /**
     * @return Get lists of all defined modules
     */
    public List<Module> getAllModules();

    /**
     * @return List of modules representing the graph
     */
    public List<Module> getModulesGraph();

    /**
     * Get a status of this workflow.
     *
     * @return Current status of this workflow.
     */
    public WorkflowState getStatus();

    /**
     * Whether the workflow is complete.
     *
     * @return true if workflow status is COMPLETE.
     */
    public boolean isComplete();

    /**
     * Store the list of modules in the workflow
     *
     * @param modules - list of modules to be stored
     */
    public void setModules(List<Module> modules);

    /**
     * @return Time of workflow start (time when the first module was run)
     */
    public long getStartTime();

    /**
     * @return Time of workflow finish (time when the last module complete)
     */
    public long getFinishTime();

    /**
     * Get all messages from this workflow's history.
     *
     * @return String containing the entire history
     */
    public String getHistory();

    /**
     * @return Unique id of this workflow.
     */
    public String getId();

    /**
     * @return the email address to use for notifications of modules starting and finishing. Null if there is no such
     *         property set.
     */
    public String getNotificationEmailAddress();

    /**
     * @return List of all input datasets used in this workflow.
     */
    public List<Dataset> getInputDatasets();

    /**
     * Create the persistent file for the workflow on the file system
     *
     * @param baseDirectory - the parent directory that the workflow file is to be stored in
     * @throws WorkflowException in case of file related errors
     */
    public void createWorkflowFile(final File baseDirectory) throws WorkflowException;

    /**
     * Redeclared here so callers holding only a Workflow can register for the notifications it
     * sends as an Observer source; implementations are expected to be observable objects.
     */
    public void addObserver(Observer o);

    /**
     * Counterpart of addObserver; an observer removed here stops receiving this workflow's state
     * change notifications.
     */
    public void deleteObserver(Observer o);
}
