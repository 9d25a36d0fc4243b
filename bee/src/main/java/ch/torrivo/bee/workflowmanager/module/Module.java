package ch.torrivo.bee.workflowmanager.module;

import ch.torrivo.bee.logging.Loggable;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.vfs2.FileObject;

/**
 * Generic interface outlining a module
 */
public interface Module extends Observer, Loggable
{


    /**
     * @return The name of the module
     */
    public String getName();

    /**
     * @return The input datasets for this module
     */
    public Map<String, Dataset> getInputDatasets();
    
    /**
     * Get a single input dataset by its name or null if the dataset was not found.
     * 
     * @param datasetName - the name of the dataset to get
     * @return the input dataset that matches the given name of null if not found.
     */
    public Dataset getInputDataset(String datasetName);

    /**
     * @return The output datasets for this module
     */
    public List<Dataset> getOutputDatasets();

    /**
     * @return Modules that need to be completed before this module can run.
     */
    public List<Module> getParents();

    /**
     * @return true if parents are complete
     */
    public boolean parentsCompleted();

    /**
     * @return Modules that should be run after this module completes
     */
    public List<Module> getChildren();

    /**
     * @return Get processing tasks of this module
     */
    public List<Task> getTasks();

    /**
     * @return Workflow that this module is a part of
     */
    public Workflow getWorkflow();

    /**
     * @return Current state of this module
     */
    public ModuleState getState();

    /**
     * Set new state for this module.
     *
     * @param state - new state of the module
     */
    public void setState(ModuleState state);

    /**
     * @return Time of module creation
     */
    public long getCreationTime();

    /**
     * @return Time of module start (to be called at the beginning of run() method only!)
     */
    public long getStartTime();

    /**
     * @return Time of module finish (to be called at end of run() method)
     */
    public long getFinishTime();

    /**
     * Return the module version.
     *
     * @return Module library version, format is not pre-determined.
     */
    public String getVersion();

    /**
     * @return Work directory of the module.
     */
    public FileObject getWorkDir();

    /**
     * Get all messages from this module's history.
     *
     * @return String containing the entire history
     */
    public String getHistory();

    /**
     * To be called by the workflow to notify the module that it can release the inputs after it is complete
     */
    public boolean canReleaseInputs();
    
    /**
     * This method should be run by the workflow when canReleaseInputs returns true and runs the 
     * appropriate algorithm for releasing inputs
     */
    public void setCanReleaseInputs();
    
    /**
     * Main run method - needs to run in a separate thread
     */
    public void run();

    /**
     * Clean up after the module. Should be called only if the module is complete
     */
    public void cleanUp();
    
    /**
     * Retrieves the information whether the Module was already cleaned up or not.
     * @return true if the Module was cleaned up, false if not.
     */
    public boolean isCleanedUp();
    
    /**
     * Sets the cleaned up flag.
     * @param isCleanedUp
     */
    public void setCleanedUp(boolean isCleanedUp);

    /**
     * Redeclared here so callers holding only a Module can register for the notifications it sends
     * as an Observer source; implementations are expected to be observable objects.
     */
    public void addObserver(Observer o);

    /**
     * Counterpart of addObserver; an observer removed here stops receiving this module's state
     * change notifications.
     */
    public void deleteObserver(Observer o);
}
