package ch.torrivo.bee.workflowmanager.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.Loggable;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.resuming.Resumable;

import java.io.OutputStream;
import java.util.List;
import java.util.Observer;

/**
 * Representation of a workflow.
 * 
 */
public interface Workflow extends Observer, Loggable, Resumable {

	/**
	 * Getter for database Id of the workflow.
	 * 
	 * @return id
	 */
	public String getProcessId();

	/**
	 * Getter for the name of the workflow.
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Getter for the author of the workflow.
	 * 
	 * @return author
	 */
	public String getAuthor();

	/**
	 * Getter for all modules of the workflow.
	 * 
	 * @return list of modules
	 */
	public List<Module> getAllModules();

	/**
	 * Getter for the module graph of this process.
	 * 
	 * @return list of modules
	 */
	public List<Module> getModulesGraph();

	/**
	 * Method set list of all Modules in this process in right order.
	 * 
	 * @param modules
	 *            list of modules
	 */
	public void setModules(List<Module> modules);

	/**
	 * Getter for the workflow state.
	 * 
	 * @return status
	 */
	public WorkflowState getStatus();

	/**
	 * True if the workflow is complete.
	 * 
	 * @return true if finished
	 */
	public boolean isComplete();

	/**
	 * Getter for execution finish time.
	 * 
	 * @return finish time
	 */
	public long getFinishTime();

	/**
	 * Getter for execution start time.
	 * 
	 * @return start time
	 */
	public long getStartTime();

	/**
	 * Getter for creation time.
	 * 
	 * @return creation time
	 */
	public long getCreateTime();

	/**
	 * Getter for the workflow history.
	 * 
	 * @return history
	 */
	public String getHistory();

	/**
	 * Getter for internal database Id.
	 * 
	 * @return internal database Id
	 */
	public String getId();

	/**
	 * Getter for email address for notifications.
	 * 
	 * @return email address of the user
	 */
	public String getNotificationEmailAddress();

	/**
	 * Getter for input datasets.
	 * 
	 * @return input datasets
	 */
	public List<Dataset> getInputDatasets();

	/**
	 * Generate XML definition for the workflow.
	 * 
	 * @param writer
	 *            stream to write to
	 * @throws WorkflowException
	 *             in case generating the workflow had errors
	 */
	public void createWorkflowFile(OutputStream writer) throws WorkflowException;

	/**
	 * Adds observer.
	 * 
	 * @param observer
	 *            to add
	 */
	public void addObserver(Observer observer);

	/**
	 * Deletes observer.
	 * 
	 * @param observer
	 *            to delete
	 */
	public void deleteObserver(Observer observer);

	/**
	 * Sets the authentication information from client.
	 * 
	 * @param authentication
	 *            authentication as a string
	 */
	public void setAuthentication(String authentication);

	/**
	 * Getter for the authentication information.
	 * 
	 * @return authentication as a string
	 */
	public String getAuthentication();
}
