package ch.torrivo.bee.workflowmanager;

import ch.torrivo.bee.config.RMSType;
import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.EmailNotifier;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.queues.DataTransferQueue;
import ch.torrivo.bee.workflowmanager.queues.ProcessingQueue;
import ch.torrivo.bee.workflowmanager.queues.SubmissionQueue;
import ch.torrivo.bee.workflowmanager.queues.rms.RMSHandler;
import ch.torrivo.bee.workflowmanager.storage.StorageProvider;
import ch.torrivo.bee.workflowmanager.storage.cache.CacheHandler;
import ch.torrivo.bee.workflowmanager.storage.cache.ClusterDatasetCache;
import ch.torrivo.bee.workflowmanager.storage.cache.EvictionPolicy;
import ch.torrivo.bee.workflowmanager.storage.cache.ModuleStateEvictionPolicy;
import ch.torrivo.bee.workflowmanager.tasks.RuntimeCheckerErrorResolver;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskErrorResolver;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;
import ch.torrivo.bee.workflowmanager.workflow.WorkflowState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * Basis implementation of WorkflowManager. Acts as an Observer and receives updates from Modules concerning state
 * changes.
 * 
 */
public class WorkflowManager implements Observer
{

    private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, WorkflowManager.class);

    private final int maximalNumberOfConcurrentWorkflows;

    private final ProcessingQueue processingQueue;

    private final DataTransferQueue dataTransferQueue;

    private final SubmissionQueue submissionQueue;

    private StorageProvider storageProvider;

    private Map<String, Workflow> workflows;

    private ConcurrentLinkedQueue<Workflow> pendingWorkflows;

    private List<Workflow> submittedWorkflows;

    private Map<String, Workflow> runningWorkflows;

    private AtomicInteger numberOfRunningWorkflows;

    private EmailNotifier emailNotifier;

    /**
     * Creates and prepares bee-workflow manager framework. The set of queues used depends on its parameter retrieved
     * from configuration file.
     * 
     * @param config {@link SystemConfig} instance providing the configuration options related to the workflow manager.
     * @throws FileSystemException
     * @throws IOException
     * @throws ClusterException
     */
    public WorkflowManager(SystemConfig config) throws FileSystemException, IOException, ClusterException
    {
        this.processingQueue = new ProcessingQueue(config.getNumberOfProcessingthreads());
        this.dataTransferQueue = createDataTransferQueue(config);
        this.submissionQueue = createSubmissionQueue(config);
        this.maximalNumberOfConcurrentWorkflows = config.getNumberOfConcurrentWorkflows();
        this.workflows = new ConcurrentHashMap<String, Workflow>();
        this.submittedWorkflows = new ArrayList<Workflow>();
        this.pendingWorkflows = new ConcurrentLinkedQueue<Workflow>();
        this.numberOfRunningWorkflows = new AtomicInteger(0);
        this.runningWorkflows = new ConcurrentHashMap<String, Workflow>();
        this.emailNotifier = createEmailNotifier(config);
    }

    /**
     * Returns null when user or host is missing or empty; callers must check for null before
     * sending reports.
     */
    private EmailNotifier createEmailNotifier(SystemConfig config)
    {
        String user = config.getEmailNotifierUser();
        String host = config.getEmailNotifierHost();
        String subjectPrefix = config.getEmailSubjectPrefix();
        if (host == null || host.isEmpty() || user == null || user.isEmpty())
        {
            log.warn("EmailNotifier wasn't created because of the missing configuration- user: " + user
                    + " host: " + host);
            return null;

        }
        return new EmailNotifier(user, host, subjectPrefix);
    }

    private static SubmissionQueue createSubmissionQueue(SystemConfig config) throws ClusterException
    {
        // The mock resource manager gets no error resolver and uses the extra constructor argument
        // of 500.
        if (config.getRMSType() == RMSType.MOCK)
        { return new SubmissionQueue(config.getRmsHandler(), null, config.getNumberOfSubmissionthreads(), 500L); }
        RMSHandler rmsHandler = config.getRmsHandler();
        TaskErrorResolver errorResolver = new RuntimeCheckerErrorResolver(rmsHandler);

        return new SubmissionQueue(rmsHandler, errorResolver, config.getNumberOfSubmissionthreads());
    }

    private DataTransferQueue createDataTransferQueue(SystemConfig config) throws FileSystemException, IOException
    {
        EvictionPolicy policy = null;
        // Only a class name ending in ModuleStateEvictionPolicy produces a policy; for any other
        // name the cache is built with a null policy.
        if (config.getStorageClusterCacheEvictionClassname().endsWith("ModuleStateEvictionPolicy"))
        {
            policy = new ModuleStateEvictionPolicy(config.isClusterCacheEvictionSizePercent(),
                    config.getStorageClusterCacheSizeMax(), config.getStorageClusterCacheEvictionSize());
        }

        CacheHandler clusterDataCache =
                new ClusterDatasetCache(config.getStorageClusterCacheDir(), this,
                        config.getStorageClusterCacheSizeChecker(), policy, config.getStorageClusterCachePurgeDelay(),
                        config.getStorageClusterCacheExpireInMinutes(), ".h5");
        storageProvider = config.getStorageProvider();
        return new DataTransferQueue(config.getStorageProvider(), clusterDataCache,
                config.getNumberOfStagingthreads());
    }

    /**
     * Submits a new workflow for execution.
     * 
     * @param workflow {@link Workflow} instance representing the workflow to be executed.
     */
    public void submit(Workflow workflow)
    {
        // A second workflow with the same ID replaces the first in this map.
        workflows.put(workflow.getProcessId(), workflow);
        // A workflow whose modules are all complete (equivalent outputs) is submitted too: its
        // COMPLETE modules notify again when run, and so complete the workflow.
        prepareWorkflowSubmission(workflow);
    }

    private void prepareWorkflowSubmission(Workflow workflow)
    {
        this.pendingWorkflows.add(workflow);
        workflow.addObserver(this);

        log.debug("{}: Workflow: was submitted.", workflow.getLoggingContext());
        pollWorkflow();
    }

    private synchronized void pollWorkflow()
    {
        // Only one pending workflow is started per call; each finishing or aborted workflow calls
        // this again through deQueueWorkflow, so the pending queue drains one slot at a time.
        // Synchronized so that the size check, the poll and the counter increment act as one step
        // across threads.
        if (this.pendingWorkflows.size() > 0
                && this.numberOfRunningWorkflows.get() < this.maximalNumberOfConcurrentWorkflows)
        {
            Workflow workflow = this.pendingWorkflows.poll();
            this.submittedWorkflows.add(workflow);
            this.numberOfRunningWorkflows.incrementAndGet();
            this.runningWorkflows.put(workflow.getProcessId(), workflow);
            // The workflow was already registered as an observer in prepareWorkflowSubmission;
            // adding it again here has no effect on an Observable that already holds this
            // observer.
            workflow.addObserver(this);
            // Every module of the graph is submitted, but modules still in a starting state go to
            // input preparation and the others straight to processing, so the order of the list
            // does not decide what runs first.
            for (Module m : workflow.getModulesGraph())
            {
                submit(m);
            }

            log.debug("{}: Workflow was started to execute.", workflow.getLoggingContext());
        }
    }

    private void submit(Module module)
    {
        log.debug(module.getLoggingContext() + " was submitted.");
        module.addObserver(this);
        // A module in a starting state still needs its input staged by the data transfer queue;
        // any other state means input is ready and the module goes to the processing queue.
        if (module.getState().isStartingState())
        {
            dataTransferQueue.prepareInput(module);
        } else
        {
            processingQueue.submit(module);
        }
    }

    @Override
    public void update(Observable subject, Object arg)
    {
        if (subject instanceof Module)
        {
            handleModuleUpdate((Module) subject);
        }
        if (subject instanceof Workflow)
        {
            handleWorkflowUpdate((Workflow) subject);
        }
    }

    void handleModuleUpdate(Module m)
    {
        log.trace("{}: About to update status of workflow manager with observable module currently in state {}.",
                m.getLoggingContext(), m.getState());
        // Once a workflow is aborted, late state changes from its modules are dropped here so that
        // no task is resubmitted and the workflow is not dequeued a second time, which would
        // decrement the running counter twice.
        if (m.getWorkflow().getStatus() == WorkflowState.ABORTED) return; // it is already aborted - ignore anything
        // else
        if (m.getState().isError())
        {
            log.error("{}: State of module was updated to {}.", m.getLoggingContext(), m.getState());
        } else if (m.getState().isWarning())
        {
            log.warn("{}: State of module was updated to {}.", m.getLoggingContext(), m.getState());
        } else
        {
            log.info("{}: State of module was updated to {}.", m.getLoggingContext(), m.getState());
        }

        // After the post check the results may need to be written back to storage; when
        // checkStorage reports that no transfer is needed the module is marked COMPLETE directly,
        // which fires a new update that reaches handleCompleted.
        if (m.getState() == ModuleState.POST_CHECK_DONE || m.getState() == ModuleState.POST_CHECK_WARNING)
        {
            // if no transfers strategy then skip to complete
            if (!dataTransferQueue.checkStorage(m)) m.setState(ModuleState.COMPLETE);
        } else
        {
            // submit module to processing unit after input preparation, handled in data transfer queue
            if (m.getState() == ModuleState.TASK_CREATION_DONE)
            {
                submitTasks(m);
            }
            // A done module is submitted again to move it on to its next stage, unless its
            // workflow has already failed.
            if (m.getState().isDone() && m.getWorkflow().getStatus() != WorkflowState.ERROR)
            {
                submit(m);
            }
            // These checks are separate ifs rather than an else chain because submitTasks or
            // submit may change the module state, and the later checks then see the new state.
            if (m.getState().isComplete())
            {
                handleCompleted(m);
            }
            if (m.getState().isError())
            {
                handleError(m);
            }
        }
    }

    private void handleWorkflowUpdate(Workflow workflow)
    {
        // Only final states trigger the input refresh and the report; the observer is removed
        // afterwards so that no further workflow updates are processed.
        switch (workflow.getStatus())
        {
            // final states: refresh the input datasets and send the report
            case ABORTED:
            case COMPLETE:
            case WARNING:
            case ERROR:
                updateWorkflowInputs(workflow);
                if (emailNotifier != null)
                {
                    emailNotifier.sendProcessReportEmail(workflow);
                }
                workflow.deleteObserver(this);
                break;
            default:
                break;
        }

    }

    private void updateWorkflowInputs(Workflow workflow)
    {
        // A dataset that fails validation is logged and skipped, so the remaining inputs are still
        // refreshed.
        for (Dataset d : workflow.getInputDatasets())
        {
            try
            {
                storageProvider.fetchDataset(d);
            } catch (ValidationErrorException e)
            {
                log.error("{}: Could not fetch dataset for update.", d.getLoggingContext());
            }
        }

    }

    private void submitTasks(Module m)
    {
        for (Task task : m.getTasks())
        {
            submissionQueue.execute(task);
        }
    }

    private void handleError(Module m)
    {
        // Locking on the workflow together with the runningWorkflows check makes sure that only
        // the first failing module of a workflow stops it and frees its slot; later errors find it
        // already removed.
        synchronized (m.getWorkflow())
        {
            if (this.runningWorkflows.containsKey(m.getWorkflow().getProcessId()))
            {
                log.debug("{}: The execution of workflow will be stopped because of an error.",
                        m.getWorkflow().getLoggingContext());
                processingQueue.removeWorkflowModules(m.getWorkflow());
                abortTasks(m);
                deQueueWorkflow(m.getWorkflow());
            }
        }
    }

    private void handleCompleted(Module m)
    {
        m.deleteObserver(this);
        // A module without children is a leaf; the workflow is only finished when every module is
        // complete, so the completion check is repeated for each leaf.
        if (m.getChildren() == null || m.getChildren().size() <= 0)
        {
            synchronized (m.getWorkflow())
            {
                if (this.runningWorkflows.containsKey(m.getWorkflow().getProcessId()) && m.getWorkflow().isComplete())
                {
                    log.debug("{}: Workflow is finished successfully.", m.getWorkflow().getLoggingContext());
                    deQueueWorkflow(m.getWorkflow());
                }
            }
        } else
        {
            for (Module child : m.getChildren())
            {
                boolean submit = false;
                // The state test and the move from START_READY are done under the workflow lock so
                // that two parents completing at the same time cannot both submit the same child.
                // The submit itself happens outside the lock.
                synchronized (m.getWorkflow())
                {
                    // A child that is already COMPLETE is also resubmitted once all its parents
                    // are complete; only START_READY children are moved on to
                    // INPUT_PREPARATION_READY.
                    if ((child.getState() == ModuleState.START_READY || child.getState() == ModuleState.COMPLETE)
                            && child.parentsCompleted())
                    {
                        submit = true;
                        if (child.getState() == ModuleState.START_READY)
                        {
                            child.setState(ModuleState.INPUT_PREPARATION_READY);
                        }
                    }
                }
                if (submit)
                {
                    submit(child);
                }
            }
        }
    }

    /**
     * Frees the slot of a running workflow in the concurrency limit and immediately tries to start
     * the next pending workflow.
     */
    private void deQueueWorkflow(Workflow wf)
    {
        if (runningWorkflows.remove(wf.getProcessId()) != null)
        {
            numberOfRunningWorkflows.decrementAndGet();
        }
        pollWorkflow();
    }

    /**
     * @return the number of currently running workflows in the manager.
     */
    public int runningWorkflows()
    {
        return this.runningWorkflows.size();
    }

    /**
     * @param processId ID of the workflow in question.
     * 
     * @return the {@link Workflow} instance responsible for given ID.
     */
    public Workflow getWorkflow(String processId)
    {
        return this.workflows.get(processId);
    }

    /**
     * Aborts workflow execution by recursively aborting all its modules and their tasks, and then removes it from
     * running workflows and polls for more workflows from the queue of pending ones. It has no effects if the
     * workflow is in {@link WorkflowState#ERROR} or {@link WorkflowState#ABORTED} states.
     * 
     * @param id the identifier of the workflow in RUNNING mode to be aborted.
     * @return <code>true</code> when the workflow was successfully aborted,<code>false</code> otherwise.
     */
    public boolean abort(String id)
    {
        Workflow wf = workflows.get(id);

        // testing existence of Workflow instance
        if (wf == null)
        {
            log.warn("There's no workflow with ID {}.", id);
            return false;
        }
        // testing status of the workflow being neither aborted nor failed yet
        if (wf.getStatus() != WorkflowState.ABORTED && wf.getStatus() != WorkflowState.ERROR)
        {   // abort the workflow when satisfying the condition
            // A pending workflow leaves the queue so that it never starts; modules are aborted
            // first and only then is the slot released, which only a running workflow holds.
            pendingWorkflows.remove(wf);
            abort(wf.getModulesGraph());
            deQueueWorkflow(wf);
            return true;
        } else
        {   // otherwise reporting that the call has no sense
            log.warn("{}: Workflow couldn't be aborted, because it's in state: {}.", wf.getLoggingContext(),
                    wf.getStatus());
            return false;
        }
    }

    /**
     * Walks the graph recursively through children, so a module reachable from several parents is
     * visited once per path; modules that are complete, in error or already aborted keep their
     * state.
     */
    private void abort(List<Module> modulesGraph)
    {
        for (Module m : modulesGraph)
        {
            log.debug("{}: Aborting module: ", m.getLoggingContext());
            abortTasks(m);
            abort(m.getChildren());
            if (!m.getState().isComplete() && !m.getState().isError() && m.getState() != ModuleState.ABORTED)
            {
                m.setState(ModuleState.ABORTED);
            }
        }
    }

    private void abortTasks(Module m)
    {
        // Modules that never reached task creation have no tasks, and there is nothing to cancel
        // in the submission queue.
        if (m.getTasks() != null)
        {
            submissionQueue.abortTasks(m.getTasks());
        }
    }

    /**
     * Close the workflow manager.
     */
    public void stop()
    {
        processingQueue.stop();
        dataTransferQueue.stop();
        submissionQueue.stop();
    }

    /**
     * @return all the workflows associated with this workflow manager.
     */
    public Map<String, Workflow> getWorkflows()
    {
        return workflows;
    }

    /**
     * @return all the running workflows associated with this workflow manager.
     */
    public Collection<Workflow> getRunningWorkflows()
    {
        return this.runningWorkflows.values();
    }

    /**
     * @return all the pending workflows associated with this workflow manager.
     */
    public Collection<Workflow> getPendingWorkflows()
    {
        return this.pendingWorkflows;
    }

    void addRunningWorkflow(Workflow runningWorkflow)
    {
        this.runningWorkflows.put(runningWorkflow.getProcessId(), runningWorkflow);
        this.workflows.put(runningWorkflow.getProcessId(), runningWorkflow);
    }

    void addPendingWorkflow(Workflow pendingWorkflow)
    {
        this.pendingWorkflows.add(pendingWorkflow);
        this.workflows.put(pendingWorkflow.getProcessId(), pendingWorkflow);
    }

    SubmissionQueue getSubmissionQueue()
    {
        return submissionQueue;
    }

}
