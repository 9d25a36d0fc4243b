package ch.torrivo.bee.workflowmanager.module;

import ch.torrivo.bee.config.workflow.ModuleConfig;
import ch.torrivo.bee.config.workflow.ParamName;
import ch.torrivo.bee.config.workflow.ValidationsConfig;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.tasks.Executable;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskImpl;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * Implementation of an abstract module calling an executable on a cluster. This extension of Module knows about creation
 * of Tasks (parallel or non parallel).
 */
public class ClusterModule extends ModuleBase {
	/**
	 * Logs go to the operation logging channel, tagged with this class.
	 */
	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ClusterModule.class);

	private static final String TASK_NAME_SUFFIX = "_task";

	private List<Task> tasks;

	/**
	 * The resolver is shared with every task this module creates.
	 */
	private final VariableResolver variableResolver;
	

	public ClusterModule(FileObject scratchDir, ModuleConfig moduleConfig, Workflow workflow,
	        VariableResolver variableResolver) {
		super(scratchDir, moduleConfig, workflow);
		this.variableResolver = variableResolver;
	}

	/**
	 * Working-directory failure and task-creation failure are reported separately. createTasks
	 * does not run after a directory error, which ends in PREPROCESS_ERROR. A WorkflowException
	 * ends in PREPROCESS_ERROR, a FileSystemException in TASK_CREATION_ERROR.
	 */
	@Override
	public void preProcess() {
		setState(ModuleState.PREPROCESS_RUNNING);
		try {
			workDir.createFolder();
			operationLogger.debug("{}: Working directory has been created: '{}'.", getLoggingContext(), workDir);
			setState(ModuleState.PREPROCESS_DONE);
		} catch (FileSystemException e) {
			operationLogger.error("{}: Couldn't create working directory " + " under: '{}'.", getLoggingContext(),
			        workDir, e);
			setState(ModuleState.PREPROCESS_ERROR);
			return;
		}
		try {
			createTasks();
		} catch (WorkflowException e) {
			operationLogger.error("{}: Error while preparing the executable arguments for task.", getLoggingContext(),
			        e);
			setState(ModuleState.PREPROCESS_ERROR);
		} catch (FileSystemException e) {
			operationLogger.error("{}: Error while instantiating new task.", getLoggingContext(), e);
			setState(ModuleState.TASK_CREATION_ERROR);
		}
	}

	/**
	 * Creates one Task or more Tasks (for parallel modules) running on the given facility using the given executable and
	 * arguments. Each Task has its own parameters, its Validators and observes this Module.
	 * 
	 * @throws FileSystemException
	 * @throws WorkflowException
	 */
	protected void createTasks() throws FileSystemException, WorkflowException {
		// Each call starts a fresh task list, so repeated calls replace the previous tasks rather
		// than add to them.
		setState(ModuleState.TASK_CREATION_RUNNING);
		tasks = new ArrayList<Task>();
		// Variables are resolved in the module configuration before any parameter is read, so the
		// index and executable parameters below are already resolved values.
		variableResolver.resolve(this.moduleConfig);
		// For parallel modules, we parse the input dataset index builder parameter and the indexes per job parameter
		// and create submit 1 job for each of "indexes per job" input files.
		// We have to update the indexer start / end parameter accorddingly.
		if (this.moduleConfig.isParallel()) {
			Dataset indexBuilderDataset =
			        getInputDataset(moduleConfig.getParamValue(ParamName.INDEX_BUILDER_DATASET.toString()));
			operationLogger.trace("{}: Module is parallel, with index builder dataset '{}'.", getLoggingContext(),
			        indexBuilderDataset.getName());

			int indexSize =
			        FileUtils.getNbFilesInDirectoryMatchingRegex(moduleConfig.getParamValue(ParamName.INDEX_BUILDER_REGEX
			                .toString()), FileUtils.resolvePath(indexBuilderDataset.getPath()), false);
			operationLogger.trace("{}: Module is parallel, with index size '{}'.", getLoggingContext(), indexSize);

			// A parallel module with no matching input files is an error, not an empty task list.
			if (indexSize == 0) {
				throw new WorkflowException(
				        "There's no input files with the specified index builder parameters!");
			}

			// The argument list is built once and copied per task by substituteIndexes, so each
			// task gets its own index range.
			List<String> arguments = prepareExecutableArguments();

			int currentIndex = Integer.parseInt(this.moduleConfig.getParamValue(ParamName.INDEXES_START.toString()));

			int fromIndex = currentIndex;
			int nbIndexesPerJob =
			        Integer.parseInt(this.moduleConfig.getParamValue(ParamName.INDEXES_PER_JOB.toString()));
			// Example: start 1, 3 indexes per job and 7 matching files give tasks for 1-3, 4-6 and
			// a shorter final task for 7-7.
			int toIndex = currentIndex + nbIndexesPerJob - 1;
			while (currentIndex <= indexSize) {
				// A task is closed either at the end of a full block or at the last index, so a
				// final partial block is never dropped.
				if (currentIndex == toIndex || currentIndex == indexSize) {
					Executable executable = createExecutable(substituteIndexes(arguments, fromIndex, currentIndex));

					Task task =
					        new TaskImpl(this.getName() + TASK_NAME_SUFFIX + createIndexSuffix(fromIndex, currentIndex),
					                executable, prepareValidators(this.moduleConfig
					                        .getOutputValidations(ValidationsConfig.Level.TASK)), variableResolver, getLoggingContext());
					task.addObserver(this);
					tasks.add(task);

					fromIndex = toIndex + 1;
					toIndex = toIndex + nbIndexesPerJob;
				}
				currentIndex++;
			}
		} else {
			Executable executable = createExecutable(prepareExecutableArguments());

			Task task =
			        new TaskImpl(this.getName() + TASK_NAME_SUFFIX, executable, prepareValidators(this.moduleConfig
			                .getOutputValidations(ValidationsConfig.Level.TASK)), variableResolver, getLoggingContext());
			task.addObserver(this);
			tasks.add(task);
		}

		setState(ModuleState.TASK_CREATION_DONE);
	}

	private Executable createExecutable(List<String> arguments) {
		String execPath = this.moduleConfig.getExecutable().getPath();
		Executable executable =
		        new Executable(execPath, arguments, workDir, this.moduleConfig.getRequiredMemoryMB(),
		                this.moduleConfig.getRequiredRuntimeMinutes());
		// A CPU count is only set when more than one is requested; otherwise the Executable keeps
		// its own default.
		if (this.moduleConfig.getRequestedNumberOfCpus() > 1) {
			executable.setNumberOfRequestedCpus(this.moduleConfig.getRequestedNumberOfCpus());
		}
		return executable;
	}

	/**
	 * Arguments exactly equal to the resolver's default value for the start or end index variable
	 * are treated as placeholders and replaced. Matching is on the whole argument, not a
	 * substring.
	 */
	private List<String> substituteIndexes(List<String> arguments, int fromIndex, int toIndex) {
		// Works on a copy so the shared argument list keeps its placeholders for the next range.
		ArrayList<String> replacedArgs = new ArrayList<String>(arguments);
		for (int i = 0; i < replacedArgs.size(); i++) {
			if (replacedArgs.get(i).equals(
			        variableResolver.getDefaultValue("bee_indexer.start_index"))) {
				replacedArgs.set(i, String.valueOf(fromIndex));
			}
			if (replacedArgs.get(i).equals(
			        variableResolver.getDefaultValue("bee_indexer.end_index"))) {
				replacedArgs.set(i, String.valueOf(toIndex));
			}
		}
		return replacedArgs;
	}

	private String createIndexSuffix(int fromIndex, int toIndex) {
		return "_from_" + fromIndex + "_to_" + toIndex;
	}

	/**
	 * @return the tasks
	 */
	@Override
	public List<Task> getTasks() {
		return tasks;
	}

}
