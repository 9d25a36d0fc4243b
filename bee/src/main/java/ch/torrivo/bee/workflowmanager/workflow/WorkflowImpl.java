package ch.torrivo.bee.workflowmanager.workflow;

import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.config.workflow.WorkflowConfig;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.History;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.SimpleRetryable;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetImpl;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.module.ModuleBase;
import ch.torrivo.bee.workflowmanager.module.ModuleState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * <p>Represent a workflow instance with all of its modules. 
 * It contains an id jobName and a list of modules that can be transformed
 * into a graph. </p>
 */
public class WorkflowImpl extends Observable implements Workflow
{

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, WorkflowImpl.class);

    /**
     * Keeps the workflow configuration for this workflow
     */
    private final WorkflowConfig workflowConfig;

    /**
     * The name of the workflow processId
     */
    private final String processId;

    /**
     * The name of the workflow. Please note this it 
     * should not be unique.
     */
    private final String name;
    
    /**
     * Name of the user that requested the workflow execution
     */
    private final String author;

    /**
     * A list of modules
     */
    private List<Module> modulesGraph;

    /**
     * A map of all modules
     */
    private final Map<String,Module> modulesMap;

    /**
     * The inputDatasets consumed by this workflow
     */
    private final List<Dataset> inputDatasets;

    /**
     * The status of the workflow.
     */
    private WorkflowState status;

    /**
     * The timestamp of the workflow start
     */
    private long startTime;

    /**
     * The timestamp of the workflow finish
     */
    private long finishTime;

    /**
     * The history of state changes
     */
    private final History history;

    private final String id;
    
    private final String email;

    private boolean terminated;

    public WorkflowImpl(final WorkflowConfig workflowConfig)
    {
        this.workflowConfig = workflowConfig;
        processId = newProcessId();
        name = workflowConfig.getName();
        id = workflowConfig.getId();
        author = workflowConfig.getAuthor();
        modulesMap = new HashMap<String,Module>();
        inputDatasets = new ArrayList<Dataset>();

        // copy the workflowConfig inputDatasets
        for (DatasetConfig d : workflowConfig.getInputDatasets().values())
        {
            inputDatasets.add(new DatasetImpl(d));
        }

        status = WorkflowState.READY;
        
        email = workflowConfig.getEmail();
        
        history = new History();
        history.append("Created");
    }

    private static String newProcessId()
    {
        SimpleDateFormat timestampDateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String id = timestampDateFormatter.format(new Date());
        // The suffix is a random number from 0 to 999, so two workflows created in the same
        // millisecond can still get the same id, for example "20240101120000123_42" twice.
        id = id + "_" + (int) (Math.random() * 1000);
        return id;
    }

    @Override
    public String getProcessId()
    {
        return processId;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
   
    @Override
    public String getAuthor()
    {
        return author;
    }
    
    @Override
    public List<Module> getModulesGraph()
    {
        return modulesGraph;
    }

    @Override
    public void setModules(final List<Module> modulesGraph)
    {
        // Modules are registered before the graph is stored, so each module already has this
        // workflow as its observer once the graph can be seen.
        registerModules(modulesGraph);
        this.modulesGraph = modulesGraph;
    }
    
    public Map<String, Module> getModulesMap()
    {
        return modulesMap;
    }

    @Override
    public WorkflowState getStatus()
    {
        return status;
    }

    @Override
    public boolean isComplete()
    {
        // Without a graph the workflow is never complete, even though modulesComplete treats a
        // null list as complete.
        return this.modulesGraph != null && modulesComplete(this.modulesGraph);
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public long getFinishTime()
    {
        return finishTime;
    }
    
    @Override
    public String getId()
    {
        return id;
    }

    // Module Observer

    /**
     * Called when a module has been updated.
     * 
     * <p>First, if the module has been aborted it change the workflow status accordingly. Second, if
     * the workflow status is ready or pending it puts the workflow to the running state.
     * Otherwise, do nothing. Third, if the module has been completed,
     * all modules are complete, and the workflow is terminated its status is set to complete.</p>
     */
    @Override
    public synchronized void update(final Observable subject, final Object arg)
    {
        // Notifications from anything other than a ModuleBase are ignored.
        if (subject instanceof ModuleBase)
        {
            ModuleBase m = (ModuleBase) subject;
            operationLogger.trace("{}: About to update status of workflow with observable module {} currently in state {}.",
                    getLoggingContext(), m.getName(), m.getState());

            // The abort is recorded first, so the following steps in the same call can still move
            // the workflow to RUNNING or ERROR.
            if(m.getState() == ModuleState.ABORTED && status != WorkflowState.ABORTED){
                changeState(WorkflowState.ABORTED);
            }
            // A READY workflow moves to RUNNING on any module update, while a PENDING one only
            // does so when the reporting module is running.
            if(status.equals(WorkflowState.READY) || (status.equals(WorkflowState.PENDING) && m.getState().isRunning())){
                changeState(WorkflowState.RUNNING);
            }
            
            if (m.getState().isError())
            {
                changeState(WorkflowState.ERROR);
            }
            if (m.getState().isComplete())
            {
                // Only the module that completes the whole graph triggers termination; earlier
                // completions only clean up their own directories.
                if (isComplete())
                {
                    /* When all modules are completed:  
                    *  - If scripts exited normally, and the workflow is fully terminated, set COMPLETE as the workflow status. 
                    *  - If scripts exited normally, but the workflow could not be fully terminated, set WARNING as the workflow status.
                    */
                    if (terminate(m))
                    {
                        changeState(WorkflowState.COMPLETE);
                    }
                    else
                    {
                        changeState(WorkflowState.WARNING);
                    }
                }
                else if (workflowConfig.getCleanup())
                {
                    // Per-module cleanup only happens while other modules are unfinished; the last
                    // completion removes the whole process directory instead.
                    cleanUp(m);
                }
            }
            if (m.getState().isError())
            {
                operationLogger.error("{}: State of workflow was updated to {}.", getLoggingContext(), getStatus());
            }
            else
            {
                operationLogger.info("{}: State of workflow was updated to {}.", getLoggingContext(), getStatus());
            }
        }
    }

    /**
     * Cleans up the work directories of finished modules if they are not used by other modules.
     * It is meant to be called as many times as the number of modules in the workflow. 
     * @param m the module that has just completed
     */
    private void cleanUp(ModuleBase m)
    {
        // A module without children has no consumers of its work directory, so it can be cleaned
        // as soon as it completes.
        if (m.getChildren().isEmpty()) // if it is a leaf module, clean it
        {
            m.cleanUp();
        }
        
        // for all parents of the currently completed module, 
        // clean up if all of their corresponding children are completed.
        for (Module p : m.getParents())  
        {
            if (childrenCompleted(p))
            {
                p.cleanUp();
            }
        } 
    }
    
    /**
     * Returns true when every child of the module is complete, and also when the module has no
     * children.
     */
    private boolean childrenCompleted(Module m)
    {
        for (Module c : m.getChildren())
        {
            if (!c.getState().isComplete())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Changes the workflow state.
     * 
     * <p>It updates the status and its date.</p>
     *
     * @param newState the new state
     */
    private synchronized void changeState(final WorkflowState newState)
    {
        // Setting the current state again changes nothing and notifies no one.
        if (status != newState)
        {
            history.append("Status changed to " + newState);
            // The start time is taken at the first real state change, not at construction.
            if (startTime == 0)
            {
                startTime = System.currentTimeMillis();
            }
            // WARNING does not set a finish time, so a workflow that ends in WARNING keeps a
            // finish time of 0.
            if (newState == WorkflowState.COMPLETE || newState == WorkflowState.ERROR 
                    || newState == WorkflowState.ABORTED)
            {
                finishTime = System.currentTimeMillis();
            }
            status = newState;
            setChanged();
            notifyObservers(); // notifying observers about the status change of the workflow.
        }
    }

    /**
     * Determines, recursively, if all the modules of the graph are complete.
     * 
     * @param modules the modules to check, together with their children
     * @return true if all modules are complete or the list is null
     */
    private boolean modulesComplete(List<Module> modules)
    {
        if (modules != null)
        {
            boolean unfinished = false;
            for (Module m : modules)
            {
                // Children are checked recursively, so a module shared by several parents is
                // visited once for each parent.
                if (!(m.getState().isComplete() && modulesComplete(m.getChildren())))
                {
                    unfinished = true;
                    break;
                }
            }
            return !unfinished;
        }
        else
        {
            return true;
        }
    }

    /**
     * Traverse a graph of modules and register them in the modules map.
     * 
     * @param modules the modules to register, together with their children
     */
    private void registerModules(final List<Module> modules)
    {
        if (modules != null)
        {
            for (Module m : modules)
            {
                // Module names are the map keys, so a module with a duplicate name replaces the
                // earlier one in the map while both still notify this workflow.
                m.addObserver(this);
                modulesMap.put(m.getName(), m);
                registerModules(m.getChildren());
            }
        }
    }


    @Override
    public List<Module> getAllModules()
    {
        // Returns a copy, so callers can change the list without touching the modules map.
        return new ArrayList<Module>(modulesMap.values());
    }
    
    /**
     * <p>Ensures that the workflow is terminated and its data is removed if requested.</p>
     * 
     * <p>This method can be invoked more than once but its functionality is performed only once. 
     * It assumes that it is only invoked for workflows that have just finished normally or with error.</p>
     * 
     * <p>If the "clean up" setting is enabled, the per-process directory is deleted.
     * Returns false only if that deletion fails.</p> 
     */
    public boolean terminate(final ModuleBase module)
    {
        if (!terminated)
        {
            // The flag is set before the cleanup, so a failed deletion is not tried again on a
            // later call.
            terminated = true;
            if (workflowConfig.getCleanup()) // clean the processes directory 
            {
                // avoid repeated cleanup calls to submodules.
                for (Module m : getAllModules())
                {
                    m.setCleanedUp(true);
                }
                try
                {
                    // The deletion is retried with increasing delays; only when the retries give
                    // up does the exception reach the catch below.
                    new ExponentialBackOff(operationLogger).execute(new SimpleRetryable()
                    {
                        @Override
                        public void execute() throws Exception
                        {
                            deleteProcessDir(module);
                        }
                    });
                }
                catch (Exception e)
                {
                    operationLogger.error("{}: Failed to clean the work directory of process ", getLoggingContext(), e);
                    return false;
                }
                
            } // if
        } // if

        return true;
    }
    
    private void deleteProcessDir(ModuleBase module) throws FileSystemException
    { 
        // Use the parent directory as it contains resources that are not modules dependent.
        FileObject processDir = module.getWorkDir().getParent(); 
        FileUtils.deleteAll(processDir);
        operationLogger.debug("{}: The workflow's process directory {} has been deleted.", getLoggingContext(), processDir.getName().getURI());
    }

    

    @Override
    public String getHistory()
    {
        return this.history.get();
    }


    @Override
    public String getNotificationEmailAddress()
    {
        return this.email;
    }


    @Override
    public List<Dataset> getInputDatasets()
    {
        return inputDatasets;
    }

    @Override
    public void createWorkflowFile(final File file) throws WorkflowException
    {
        workflowConfig.save(file);
    }

    @Override
    public String getLoggingContext()
    {
        return getName() + "(" + getProcessId() + ")";
    }

}
