package ch.torrivo.bee.workflowmanager;

import ch.torrivo.bee.config.WorkflowConfigBuilder;
import ch.torrivo.bee.config.workflow.ModuleConfig;
import ch.torrivo.bee.config.workflow.WorkflowConfig;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetEquivalenceChecker;
import ch.torrivo.bee.workflowmanager.dataset.DatasetEquivalenceCheckerFactory;
import ch.torrivo.bee.workflowmanager.dataset.DatasetImpl;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;
import ch.torrivo.bee.workflowmanager.workflow.WorkflowImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;

public class WorkflowStarter
{

    /**
     * The logger for important operations performed by this class
     */
    private final static Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, WorkflowStarter.class);

    private final static String PARENT_DATASET_TYPE = "HCS_IMAGE_RAW";

    private final FileObject clusterWorkDir;

    private final FileObject localWorkdir;

    private final VariableResolver variableResolver;

    private WorkflowConfigBuilder workflowConfigBuilder;

    private DatasetEquivalenceCheckerFactory datasetEquivalenceCheckerFactory;

    /**
     * Constructor
     * 
     * @param clusterWorkDir - the work dir on the cluster
     * @param localWorkdir - the local work dir
     * @param variableResolver - the resolver for variables in the workflow description
     */
    public WorkflowStarter(FileObject clusterWorkDir, FileObject localWorkdir, VariableResolver variableResolver)
    {
        this.clusterWorkDir = clusterWorkDir;
        this.localWorkdir = localWorkdir;
        this.variableResolver = variableResolver;
        // The builder shares the same resolver that is later handed to every module constructor.
        this.workflowConfigBuilder = new WorkflowConfigBuilder(variableResolver);
    }

    /**
     * @param workflowDescriptionFile - the xml input file containing all information necessary for creating a workflow
     * @return Workflow - the created workflow
     * @throws WorkflowException
     */
    public Workflow createWorkflow(File workflowDescriptionFile, Map<String, Object> variables) throws WorkflowException
    {
        return createWorkflow(workflowConfigBuilder.createWorkflowConfig(workflowDescriptionFile, variables));
    }

    /**
     * @param workflowInputStream the inputstream containing all information necessary for creating a workflow
     * @return Workflow - the created workflow
     * @throws WorkflowException
     */
    public Workflow createWorkflow(InputStream workflowInputStream, Map<String, Object> variables)
            throws WorkflowException
    {
        // The stream variant passes null as the builder's third argument.
        return createWorkflow(workflowConfigBuilder.createWorkflowConfig(workflowInputStream, variables, null));
    }

    /**
     * @param workflowConfig - the config object containing all information necessary for creating a workflow
     * @return Workflow - the created workflow
     * @throws WorkflowException
     */
    Workflow createWorkflow(WorkflowConfig workflowConfig) throws WorkflowException
    {
        operationLogger.debug("Starting creation of workflow instance.");

        Workflow workflow = new WorkflowImpl(workflowConfig);
        Map<String, Module> modules = new HashMap<String, Module>();

        // All modules are instantiated before any links are made, so an upstream module can be
        // looked up by name regardless of the order in the config map.
        for (ModuleConfig moduleDescription : workflowConfig.getModules().values())
        {
            modules.put(moduleDescription.getName(), createModule(moduleDescription, workflow));
        }
        // we have to differentiate between all the modules being in a start state (ready state and alike)
        // and the ones that are only in running state. If that was not the case, a running tree in the workflow would
        // suddenly be executed.
        // we can do this easily, because modules that are associated to workflow inputs are always in a start state and
        // the others never until the scheduler first starts them.

        // TODO: this list could be exchanged by modulesSet, without the need for the x0 and x00 cases.
        // for ensuring the run path, a recursive method could be used.
        List<Module> moduleGraph = new ArrayList<Module>();
        // this list is for identifying cycles, which are not permitted in the graph
        List<String> moduleNamePairs = new ArrayList<String>();

        // for each module we find its predecessors
        for (ModuleConfig moduleConfig : workflowConfig.getModules().values())
        {
            Module module = modules.get(moduleConfig.getName());

            for (String inputDatasetName : moduleConfig.getInputDatasetNames())
            {
                // here we search for the producer of the input dataset.
                ModuleConfig upstreamModuleConfig = workflowConfig.getOutputDatasetModule(inputDatasetName);

                if (upstreamModuleConfig != null)
                {
                    // if active and upstream is set, add a graph relationship; a module reached
                    // through its own children, however far down, closes a cycle
                    if (moduleNamePairs.contains((upstreamModuleConfig.getName() + moduleConfig.getName()))
                            || (!upstreamModuleConfig.getName().equals(moduleConfig.getName())
                                    && isReachable(module, modules.get(upstreamModuleConfig.getName()))))
                    {
                        operationLogger
                                .error("The dataset input and output of modules \'{}\' and \'{}\' build a recursive relationship. Please, check that a module does not produce an output needed by a module which, in turn, produces an output needed by the former module.",
                                        moduleConfig.getName(), upstreamModuleConfig.getName());
                        throw new WorkflowException(
                                "The dataset input and output of modules \'"
                                        + moduleConfig.getName()
                                        + "\' and \'"
                                        + upstreamModuleConfig.getName()
                                        + "\' build a recursive relationship. Please, check that a module does not produce an output needed by a module which, in turn, produces an output needed by the former module.");
                    }

                    // A module that consumes its own output gets no parent or child link and no
                    // input dataset from this branch.
                    if (!upstreamModuleConfig.getName().equals(moduleConfig.getName()))
                    {
                        // Recorded only after the reverse check above, so a pair is never compared
                        // against itself.
                        moduleNamePairs.add((moduleConfig.getName() + upstreamModuleConfig.getName()));
                        // a) and we set the involved modules as connected
                        module.getParents().add(modules.get(upstreamModuleConfig.getName()));
                        // b) as well as the input dataset of this module.
                        modules.get(upstreamModuleConfig.getName()).getChildren().add(module);

                        // Links the upstream module's own Dataset object rather than a copy. Later
                        // state and id changes on that output are then seen by this consumer too.
                        for (Dataset outputDataset : modules.get(upstreamModuleConfig.getName()).getOutputDatasets())
                        {
                            if (inputDatasetName.equals(outputDataset.getName()))
                            {
                                module.getInputDatasets().put(inputDatasetName, outputDataset);
                                // Only the first output with a matching name is linked.
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // If no upstream dataset already exists, it means that this is a
                    // workflow root, and its input datasets must be in the workflowDescription
                    // object. Therefore, get the input datasets from the workflow object for those modules
                    if (workflowConfig.getInputDataset(inputDatasetName) == null)
                    {
                        operationLogger
                                .error("The input dataset \'{}\' of module \'{}\' does not correspond to any workflow input dataset or module output dataset. Please, define this input dataset in the workflow description file.",
                                        inputDatasetName, moduleConfig.getName());
                        throw new WorkflowException(
                                "The input dataset \'"
                                        + inputDatasetName
                                        + "\' of module \'"
                                        + moduleConfig.getName()
                                        + "\' does not correspond to any workflow input dataset or module output dataset. Please, define this input dataset in the workflow description file.");
                    }
                    // A workflow input gets a new Dataset owned by this module. Two modules
                    // reading the same workflow input therefore hold separate objects.
                    Dataset inputDataset = new DatasetImpl(workflowConfig.getInputDataset(inputDatasetName), module);
                    module.getInputDatasets().put(inputDatasetName, inputDataset);
                }
            }

            // Checked after all inputs of this module are linked, but other modules processed
            // later may still add parents to it. A module therefore only stays out of the roots
            // when one of its own inputs has a producer.
            if (module.getParents().size() == 0)
            {
                // we put direk references to all modules without parents in the graph
                moduleGraph.add(module);
            }

            // by the way, a bit of debug feedback
            operationLogger.trace("Module '{}' contains following input datasets: {}", module.getName(),
                    module.getInputDatasets().values());

        }

        // if input situation of all the equivalent datasets is the same, the modules will be set to complete
        getModulesGraphReady(moduleGraph);

        StringBuilder workflowPrintout = new StringBuilder();
        // The printout walks children recursively from the roots, so a module with several parents
        // appears once under each of them.
        printModuleGraph(moduleGraph, 0, workflowPrintout);

        // kind of double effort, but when you have a lot of modules, it might get more readable
        operationLogger.debug("The following workflow was created: \n" + workflowPrintout.toString());

        // Only the root modules are stored; the rest are reachable through their children.
        workflow.setModules(moduleGraph);
        return workflow;
    }

    /**
     * @return whether the module to is the module from or one of its descendants
     */
    private static boolean isReachable(Module from, Module to)
    {
        if (from == to)
        {
            return true;
        }
        for (Module child : from.getChildren())
        {
            if (isReachable(child, to))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * prints out the module tree of the workflow
     * 
     * @param modules
     * @param level
     */
    private void printModuleGraph(List<Module> modules, int level, StringBuilder buffer)
    {
        String offset = "";
        for (int i = 0; i < level; i++)
        {
            offset += "\t";
        }
        for (Module m : modules)
        {
            buffer.append(offset + m.getName() + ":" + m.getState() + "\n" + offset + "Input Datasets:");
            for (Dataset d : m.getInputDatasets().values())
            {
                buffer.append(" " + d.getName() + ":" + d.getId() + ":" + d.getType() + ":" + d.getState());
            }
            buffer.append("\n");
            buffer.append(offset + "Result Datasets:");
            for (Dataset d : m.getOutputDatasets())
            {
                buffer.append(" " + d.getName() + ":" + d.getId() + ":" + d.getType());
            }
            buffer.append("\n");
            if (m.getChildren() != null)
                printModuleGraph(m.getChildren(), level + 1, buffer);
        }
    }

    /**
     * here we take the graph, check if any module is complete and let the workflow run
     * 
     * @param moduleGraph the graph to check
     * @throws WorkflowException
     */
    void getModulesGraphReady(List<Module> moduleGraph) throws WorkflowException
    {

        // currently: walk through the complete graph and check all already set outputs for equivalent datasets
        Set<Module> modulesSet = getModulesSet(moduleGraph);

        setOutputEquivalences(modulesSet);

    }

    /**
     * @param moduleConfig - the module description from xml input
     * @return Module - the created module
     * @throws WorkflowException
     */
    private Module createModule(ModuleConfig moduleConfig, Workflow workflow) throws WorkflowException
    {
        try
        {
            // getting the constructor and working directory
            FileObject workDir = getWorkingDirectory(moduleConfig);
            // The class named in the config must be a Module subclass. It must also have a public
            // constructor taking (FileObject, ModuleConfig, Workflow, VariableResolver), in that
            // order. Any reflection failure, including an exception thrown inside that
            // constructor, is wrapped as a WorkflowException.
            Class<? extends Module> moduleClass =
                    Class.forName(moduleConfig.getClassName()).asSubclass(Module.class);
            Constructor<? extends Module> constructor;

            // the constructor with all the arguments
            constructor =
                    moduleClass.getConstructor(new Class[]
                            { FileObject.class, ModuleConfig.class, Workflow.class, VariableResolver.class });
            // creating the instance
            return constructor.newInstance(workDir, moduleConfig, workflow, variableResolver);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException
                | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e)
        {
            operationLogger.debug("Error while trying to create an instance of module name \'{}\'.",
                    moduleConfig.getName(), e);
            throw new WorkflowException(
                    "Error while trying to create an instance of module name \'" + moduleConfig.getName() + "\'.", e);
        }

    }

    /**
     * @param moduleDescription - the module description from the workflow input file
     * @return FileObject - the working directory for the module
     * @throws WorkflowException
     */
    private FileObject getWorkingDirectory(ModuleConfig moduleDescription) throws WorkflowException
    {
        FileObject workDir = null;
        // Only LOCAL_HOST and CLUSTER_HOST are mapped to a work directory. Any other host value
        // fails module creation.
        switch (moduleDescription.getRunOnHost())
        {
            case LOCAL_HOST:
                workDir = localWorkdir;
                break;
            case CLUSTER_HOST:
                workDir = clusterWorkDir;
                break;
            default:
                operationLogger.debug(
                        "Error while getting the runOn host for module name \'{}\'. The host \'{}\' is not supported.",
                        moduleDescription.getName(), moduleDescription.getRunOnHost());
                throw new WorkflowException("Error while getting the runOn host for module name \'"
                        + moduleDescription.getName() + "\'. The host \'" + moduleDescription.getRunOnHost()
                        + "\' is not supported.");
        }
        return workDir;
    }

    /**
     * Creates a simple modules-set from a module graph.
     * 
     * @param modulesGraph the graph
     * @return the set
     */
    private static Set<Module> getModulesSet(List<Module> modulesGraph)
    {
        Set<Module> modulesSet = new HashSet<Module>();
        fillModulesSetFromGraph(modulesSet, modulesGraph);
        return modulesSet;
    }

    /**
     * See {@link #getModulesSet(List)};
     */
    private static void fillModulesSetFromGraph(Set<Module> modulesSet, List<Module> modulesGraph)
    {
        for (Module module : modulesGraph)
        {
            modulesSet.add(module);
            // The set removes duplicates when one module is reached through several parents, but
            // the walk itself still repeats for each path.
            fillModulesSetFromGraph(modulesSet, module.getChildren());
        }
    }

    /**
     * Checks for output datasets, that match.
     * 
     * @param modules all those modules to be processed
     */
    void setOutputEquivalences(Set<Module> modules)
    {
        // Without a factory no equivalence check runs, so every module keeps the state it was
        // created with.
        if (datasetEquivalenceCheckerFactory == null)
        {
            return;
        }
        // We just pick the parent dataset of the first module in our collection.
        // This dataset will be assumed to be parent dataset of all other datasets in the collection.
        // If this is not the case, the workflow starter must be called only for modules of single chains.
        Dataset parentDataset = getParentDataset(modules.iterator().next());
        operationLogger.debug("Dataset  " + parentDataset.getId()
                + " was selected as parent for equivalence checking.");
        DatasetEquivalenceChecker datasetEquivalenceChecker =
                this.datasetEquivalenceCheckerFactory.createDatasetEquivalenceCheckerForParentDataset(parentDataset);

        // Keyed by dataset name and shared across all modules, so the same name appearing in two
        // modules' outputs keeps the later match. A module without a match for every relevant
        // output takes its earlier entries out again.
        HashMap<String, Dataset> eqDatasets = new HashMap<String, Dataset>();

        // go through all modules to find if module has been executed completely before

        for (Module module : modules)
        {
            operationLogger.debug("Checking equivalent results for module " + module.getName());
            // being pessimistic, every module is handled differently
            boolean isModuleComplete = true;
            for (Dataset dataset : module.getOutputDatasets())
            {
                // there shouldn't be more than one relevant output dataset, else we wouldn't have a tree with
                // current programmatic linkage

                if (!dataset.isRelevant())
                {
                    continue;
                }
                // TODO: this will generate a warning later because a current workflow
                // is always associated to datasets, which might not be finished
                Dataset eqDataset = datasetEquivalenceChecker.hasEquivalentDataset(dataset);

                if (eqDataset == null)
                {
                    // either current module is not complete
                    operationLogger.debug("No equivalent dataset for " + dataset);
                    isModuleComplete = false;
                    // One missing equivalent is enough to leave the whole module incomplete.
                    // Outputs after it are not checked.
                    for (Dataset checkedDataset : module.getOutputDatasets())
                    {
                        eqDatasets.remove(checkedDataset.getName());
                    }
                    break;
                }

                if (dataset.getName() != null)
                {
                    // or it is, then set the metadata or the dataset
                    eqDatasets.put(dataset.getName(), eqDataset);
                }
            }
            // Marking complete happens before the execution states are set below. This order
            // matters because the next step skips modules that are already COMPLETE.
            if ((isModuleComplete))
            {
                // everything is set up here, it's gonna get it's own private recursion which will also set the state of
                // the
                // parent modules and the datasets of the completly parented modules.
                setModuleReady(module, eqDatasets);
            }

        }
        // we have this now and if we didn't get a conflict, we can now use it to
        // w8 for all parents of the modules we need
        setModuleStatesForExecution(modules, eqDatasets);

    }

    /**
     * @param modules
     * @param eqDatasets
     */
    private void setModuleStatesForExecution(Set<Module> modules, Map<String, Dataset> eqDatasets)
    {
        List<Module> mustRunModules = new ArrayList<Module>();

        for (Module m : modules)
        {
            // Only modules that are not yet complete react to an input whose equivalent already
            // exists. Such a module is set to START_READY and observes that input dataset.
            if (!(m.getState() == ModuleState.COMPLETE))
            {
                // if module has input dataset and workflow has this dataset
                for (String dsName : m.getInputDatasets().keySet())
                {
                    if (eqDatasets.containsKey(dsName))
                    {
                        // we do what module.setReady does here, because we are now asking for the reaction of the
                        // module to this special event
                        // the worker is only an observer
                        m.setState(ModuleState.START_READY);
                        m.getInputDataset(dsName).addObserver(m);
                    }
                }
            }

            // Covers modules that were just set to START_READY as well as those already in a
            // starting state from creation, such as modules fed directly by workflow inputs.
            if (m.getState().isStartingState())
            {
                // we need to get parents to execute this datset
                mustRunModules.add(m);
            }
        }

        // Run paths are resolved only after all start states are known, so that the parents of
        // every starting module are included.
        for (Module m : mustRunModules)
        {
            ensureRunPath(m, eqDatasets);
        }

    }

    /**
     * TODO: test!
     * 
     * recursively ensure that all datasets, that are needed for dataset generation are in a run path
     * 
     * @param module - module that we check for its parents
     * @param eqDatasets
     */
    private void ensureRunPath(Module module, Map<String, Dataset> eqDatasets)
    {
        // Recursion stops at parents that are already START_READY. This check also keeps a
        // revisited parent from being walked twice.
        List<Module> modulesToCheck = getRequiredModules(module, eqDatasets);
        for (Module parent : modulesToCheck)
        {
            if (!(parent.getState() == ModuleState.START_READY))
            {
                // if not already in starting path
                parent.setState(ModuleState.START_READY);

                // recursive call to all parents to this module, that are in here again
                // the param module is acting as child for these
                ensureRunPath(parent, eqDatasets);
            }
        }
    }

    /**
     * @param module - the module to get the parts needed to calculate
     * @param eqDatasets - the check datasets
     * @return - all modules that need to get started because of their dependency to datasets
     */
    private List<Module> getRequiredModules(Module module, Map<String, Dataset> eqDatasets)
    {
        List<Module> modulesToCheck = new ArrayList<Module>();

        for (Module parent : module.getParents())
        {
            // search for our set dataset in the parent modules
            for (Dataset d : parent.getOutputDatasets())
            {
                // we do only care for cases that can start an execution
                // if dataset set and not in parents eqDataset tree
                if ((d.getName() != null) && (!eqDatasets.containsKey(d.getName()))
                        && (module.getInputDataset(d.getName()) != null))
                {
                    modulesToCheck.add(parent);
                    // One matching output is enough to require the parent, so it is added at most
                    // once.
                    break;
                }
            }
        }
        return modulesToCheck;
    }

    /**
     * @param module for which we want to know which dataset we use as parent
     * @return the {@link Dataset} (important mainly because of id) that sits above all other datasets
     */
    private Dataset getParentDataset(Module module)
    {

        // for now we assume always only one input
        // the "right" parent is the one with the correct datatype.
        for (Dataset d : module.getWorkflow().getInputDatasets())
        {
            // Prefers a workflow input of type HCS_IMAGE_RAW as the parent dataset.
            if (d.getType().equals(PARENT_DATASET_TYPE))
            {
                return d;
            }
        }
        // Falls back to the first workflow input when no input has that type. This requires the
        // workflow to have at least one input dataset.
        return module.getWorkflow().getInputDatasets().get(0);
    }

    /**
     * @param module to set the output datasets of
     * @param eqDatasets store the equivalent datasets
     */
    private void setModuleReady(Module module, HashMap<String, Dataset> eqDatasets)
    {
        // for every output dataset of the current module we check for equivalences
        // if some exist, we set them ready

        // what happens if some of the result datasets aren't in the equivalences?

        for (int i = 0; i < module.getOutputDatasets().size(); i++)
        {
            Dataset d = module.getOutputDatasets().get(i);
            // important: now just set metadata, not the dataset
            // we have got the equivalent dataset index out for the current parent index and the current dataset
            if (eqDatasets.containsKey(d.getName()))
            {
                getDatasetReady(d, eqDatasets.get(d.getName()));
            }
        }
        module.setState(ModuleState.COMPLETE);

    }

    /**
     * @param datasetToSet
     * @param donor
     */
    private void getDatasetReady(Dataset datasetToSet, Dataset donor)
    {
        // Copies id, state and provenance from the equivalent dataset, so the output appears
        // already produced without the module running.
        datasetToSet.setId(donor.getId());
        datasetToSet.setState(donor.getState());
        datasetToSet.setProvenanceString(donor.getProvenanceString());
    }

    /**
     * Sets the factory to be used to determine the equivalent datasets.
     * 
     * @param datasetEquivalenceCheckerFactory the factory object to be used
     */
    public void setDatasetEquivalenceCheckerFactory(DatasetEquivalenceCheckerFactory datasetEquivalenceCheckerFactory)
    {
        this.datasetEquivalenceCheckerFactory = datasetEquivalenceCheckerFactory;
    }
}
