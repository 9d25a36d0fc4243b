package ch.torrivo.bee.workflowmanager.module;

import ch.torrivo.bee.config.workflow.ArgConfig;
import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.config.workflow.ModuleConfig;
import ch.torrivo.bee.config.workflow.ValidationConfig;
import ch.torrivo.bee.config.workflow.ValidationsConfig;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.History;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.SimpleRetryable;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetImpl;
import ch.torrivo.bee.workflowmanager.dataset.DatasetState;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.validation.ContentValidator;
import ch.torrivo.bee.workflowmanager.validation.CountValidator;
import ch.torrivo.bee.workflowmanager.validation.SizeValidator;
import ch.torrivo.bee.workflowmanager.validation.Validator;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * Module base class which contains the general logic for modules. In order to
 * have a fully functional {@link Module} it is necessary to extend
 * {@link ModuleBase}
 *
 */
public abstract class ModuleBase extends Observable implements Module
{

	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ModuleBase.class);

	/* Configuration fields */
	protected final String name;
	protected Workflow workflow;
	protected Map<String, Dataset> inputDatasets; // inputDatasetName->Dataset relation is preserved
	protected List<Dataset> outputDatasets;

	protected List<Module> parentModules;
	protected List<Module> childrenModules;

	protected ModuleConfig moduleConfig;

	/* Module work directory */
	protected FileObject workDir;

	/* Intermediate directory */
	protected FileObject intermediateDir;

	/* Validation fields */
	protected List<Validator> validators;
	protected List<ValidationErrorException> validationErrors;
	protected List<ValidationWarningException> validationWarnings;

	/* Module state and history fields */
	private ModuleState state;
	private long creationTime;
	private long startTime;
	private long finishTime;
	private final History history;

	/* Input datasets can be released flag */
	private boolean canReleaseInputs;

	/* Work directory cleanup done flag */
	private boolean cleanedUp;

	public ModuleBase(FileObject scratchDir, ModuleConfig moduleConfig, Workflow workflow)
	{
		this.workflow = workflow;
		this.moduleConfig = moduleConfig;

		state = ModuleState.START_READY;

		creationTime = System.currentTimeMillis();

		parentModules = new ArrayList<Module>();
		childrenModules = new ArrayList<Module>();
		name = moduleConfig.getName();

		try
		{
			// The work directory is scratchDir/processId/moduleName, e.g. scratch/p42/align for
			// process "p42" and module "align"; a file system error here aborts construction.
			workDir = scratchDir.resolveFile(workflow.getProcessId()).resolveFile(moduleConfig.getName()); // Module work directory
		} catch (FileSystemException e)
		{
			throw new RuntimeException(e);
		}

		// Validators are built before the output datasets are set up; a null validations config
		// gives an empty list, so validation always passes.
		validators = prepareValidators(moduleConfig.getOutputValidations(ValidationsConfig.Level.MODULE));
		validationErrors = new ArrayList<ValidationErrorException>();
		validationWarnings = new ArrayList<ValidationWarningException>();

		canReleaseInputs = false;

		inputDatasets = new HashMap<String, Dataset>();
		outputDatasets = new ArrayList<Dataset>();

		/*
		 * Setup output datasets
		 */
		for (DatasetConfig outputDatasetConfig : moduleConfig.getOutputDatasets())
		{
			// Each output dataset gets this module as owner and the workflow's input datasets.
			Dataset dataset = new DatasetImpl(outputDatasetConfig, this, workflow.getInputDatasets());
			outputDatasets.add(dataset);
		}

		history = new History();
		history.append("Created");

		operationLogger.trace("{}: Module contains following output datasets: {}.", getLoggingContext(), outputDatasets);
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Performs the action associated with the current module state
	 */
	@Override
	public final void run()
	{
		switch (state)
		{
		case INPUT_PREPARATION_DONE:
			preProcess();
			break;
		case PROCESS_DONE:
		// Falls through on purpose so a task warning reruns module validation.
		case TASK_VALIDATION_WARNING: // module validation is restarted in this case
			postCheck();
			break;
		case COMPLETE:
			// COMPLETE is already the state, so the forced change only appends history and
			// renotifies observers.
			changeState(ModuleState.COMPLETE, true); // force notification
			break;
		default:
			break;
		}
	}

	synchronized public void postCheck()
	{
		// Only PROCESS_DONE or TASK_VALIDATION_WARNING may start the check; any other state
		// returns quietly, so a repeated call cannot validate twice.
		if (state != ModuleState.PROCESS_DONE && state != ModuleState.TASK_VALIDATION_WARNING)
			return;
		changeState(ModuleState.POST_CHECK_RUNNING);
		validate();
		// Errors win over warnings: one error gives POST_CHECK_ERROR even when warnings exist;
		// only warnings give POST_CHECK_WARNING.
		if (validationErrors.size() <= 0 && validationWarnings.size() <= 0)
		{
			changeState(ModuleState.POST_CHECK_DONE);
		} else
		{
			if (validationErrors.size() > 0)
			{
				changeState(ModuleState.POST_CHECK_ERROR);
			} else
			{
				changeState(ModuleState.POST_CHECK_WARNING);
			}
		}
	}

	private void validate()
	{
		try
		{
			/* Retry validation in case of errors */
			new ExponentialBackOff(operationLogger).execute(new SimpleRetryable()
			{
				@Override
				public void execute() throws Exception
				{
					// Each attempt starts from empty lists, so neither a retry nor a rerun keeps
					// the errors and warnings of an earlier attempt.
					validationErrors.clear();
					validationWarnings.clear();
					for (Validator validator : validators)
					{
						try
						{
							validator.validate(workDir);
						} catch (ValidationErrorException e)
						{
							validationErrors.add(e);
						} catch (ValidationWarningException e)
						{
							validationWarnings.add(e);
						}
					}
				}
			});

		} catch (Exception e)
		{
			// When all retries fail, the failure is recorded as a validation error so postCheck()
			// ends in POST_CHECK_ERROR instead of throwing.
			operationLogger.error("{}: Error while validating output.", getLoggingContext(), e);
			validationErrors
					.add(new ValidationErrorException("Error while validating output for module '" + getName() + "'.", e));
		}
	}

	abstract public void preProcess();

	@Override
	public Workflow getWorkflow()
	{
		return workflow;
	}

	@Override
	public Map<String, Dataset> getInputDatasets()
	{
		return inputDatasets;
	}

	@Override
	public Dataset getInputDataset(String datasetName)
	{
		return inputDatasets.get(datasetName);
	}

	@Override
	public List<Dataset> getOutputDatasets()
	{
		return outputDatasets;
	}

	@Override
	public List<Module> getParents()
	{
		return parentModules;
	}

	/**
	 * Check if all parent modules (predecessors in the workflow) are completed
	 * 
	 * @return true if no parents exist or all parent modules are completed
	 */
	@Override
	public boolean parentsCompleted()
	{
		for (Module m : parentModules)
		{
			if (!m.getState().isComplete())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public List<Module> getChildren()
	{
		return childrenModules;
	}

	@Override
	abstract public List<Task> getTasks();

	@Override
	public void setState(ModuleState newState)
	{
		changeState(newState);
	}

	@Override
	public ModuleState getState()
	{
		return state;
	}

	@Override
	public FileObject getWorkDir()
	{
		return workDir;
	}

	@Override
	public long getCreationTime()
	{
		return creationTime;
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
	public String getHistory()
	{
		return history.get();
	}

	@Override
	public void update(Observable subject, Object arg)
	{
		if (subject instanceof Task)
		{
			update((Task) subject);
		}

		if (subject instanceof Dataset)
		{
			update((Dataset) subject);
		}
	}

	private void update(Dataset dataset)
	{

		// In case it is an input dataset
		if (inputDatasets.containsKey(dataset.getName()) && dataset.getState().isAvailable())
		{
			/*
			 * Go through all input datasets and check they finished
			 */
			for (Dataset d : getInputDatasets().values())
			{
				if (!d.getState().isAvailable())
				{
					return;
				}
			}

			/*
			 * All input datasets ready move to next state
			 */
			changeState(ModuleState.INPUT_PREPARATION_DONE);
			return;
		}

		// Reached for output datasets and for input datasets that are not yet available; a staging
		// failure or invalid state of either moves the module to INPUT_PREPARATION_ERROR.
		if (dataset.getState() == DatasetState.STAGING_ERROR || dataset.getState() == DatasetState.INVALID)
		{
			changeState(ModuleState.INPUT_PREPARATION_ERROR);
		} else if (dataset.getState() == DatasetState.STORAGE_SUCCESSFUL || dataset.getState() == DatasetState.STORAGE_WARNING)
		{
			// A dataset with nothing to store ends its storage with a warning, which the module
			// shows before it goes on as for a stored one.
			if (dataset.getState() == DatasetState.STORAGE_WARNING)
			{
				changeState(ModuleState.STORAGE_WARNING);
			}
			for (Dataset d : getOutputDatasets())
			{
				// Outputs not meant to be stored are skipped, so the module completes once every
				// stored output reports STORAGE_SUCCESSFUL or STORAGE_WARNING.
				if (d.getState() != DatasetState.STORAGE_SUCCESSFUL && d.getState() != DatasetState.STORAGE_WARNING && d.toStore())
				{
					return;
				}
			}

			// STORAGE_DONE is set and broadcast before COMPLETE, so observers see both transitions
			// in order.
			changeState(ModuleState.STORAGE_DONE);
			changeState(ModuleState.COMPLETE);
		} else if (dataset.getState() == DatasetState.STORAGE_FAILED)
		{
			changeState(ModuleState.STORAGE_ERROR);
		}
	}

	private void update(Task task)
	{
		// The first check covers only the reporting task; the loop then waits until every task of
		// the module is validation-done before PROCESS_DONE.
		if (task.getState().isValidationDone())
		{
			for (Task t : getTasks())
			{
				/*
				 * All tasks' validation of output is done
				 */
				if (!t.getState().isValidationDone())
				{
					return;
				}
			}
			changeState(ModuleState.PROCESS_DONE);
			return;
		}

		// A failed task moves the whole module to ERROR at once, whatever the other tasks' states.
		if (task.getState().isFailed())
		{
			changeState(ModuleState.ERROR);
		}
	}

	synchronized protected void changeState(ModuleState newState)
	{
		changeState(newState, false);
	}

	synchronized protected void changeState(ModuleState newState, boolean force)
	{
		// A repeated state is dropped unless forced, so observers are told once per real
		// transition; run() forces COMPLETE so observers can be told again without a state change.
		if (state != newState || force)
		{
			history.append("Status changed to " + newState);

			if (startTime == 0)
			{
				// The first state change of any kind sets startTime, so it marks the first
				// transition out of START_READY, not construction; creationTime covers that.
				startTime = System.currentTimeMillis();
			}

			if (newState.isComplete() || newState.isError() || newState.isAborted())
			{
				// finishTime is overwritten by each later terminal state, so it holds the time of
				// the last complete, error or aborted transition.
				finishTime = System.currentTimeMillis();
			}

			state = newState;
			// Observable only notifies after setChanged(); without it notifyObservers() does
			// nothing.
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Parse arguments of executable to be run. Replaces any arguments present as
	 * dataset:[dataset name] with appropriate paths, and replace arguments with
	 * module target with moduledir. If a selector is set it is used to resolve
	 * the corresponding argument value
	 * 
	 * @throws WorkflowException
	 */
	protected List<String> prepareExecutableArguments() throws WorkflowException
	{
		List<String> arguments = new ArrayList<String>();
		for (ArgConfig arg : moduleConfig.getExecutable().getArgs())
		{
			arguments.add(resolve(arg));
		}

		return arguments;
	}

	/**
	 * Resolve validator list from the validationsConfig configuration object
	 */
	protected List<Validator> prepareValidators(ValidationsConfig validationsConfig)
	{
		List<Validator> validators = new ArrayList<Validator>();

		if (validationsConfig == null)
		{
			operationLogger.info("{}: No validators to create since the validations config object is null",
					getLoggingContext());
			return validators;
		}

		for (ValidationConfig config : validationsConfig.getValidations())
		{
			switch (config.getMode())
			{
			case COUNT:
				validators.add(new CountValidator(config));
				break;
			case SIZE:
				validators.add(new SizeValidator(config));
				break;
			case CONTENT:
				validators.add(new ContentValidator(config));
				break;
			default:
				// Unknown modes are logged and skipped instead of failing construction, so a
				// misconfigured validation is silently not run.
				operationLogger.error(
						"{}: The validation mode '{}' specified is not valid. This validation will be ignored.",
						getLoggingContext(), config.getMode());
				break;
			}
		}

		return validators;
	}

	/**
	 * Resolve arguments taking into account it type. String arguments are passed
	 * as is, path arguments are resolved against the associated dataset or the
	 * module directory
	 */
	private String resolve(ArgConfig arg) throws WorkflowException
	{
		switch (arg.getType())
		{
		case STRING:
			return arg.getValue();
		case PATH:
			return resolvePath(arg);
		default:
			throw new WorkflowException("The arg with value '" + arg.getValue() + "' for module '" + getName()
					+ "' can not be resolved since it is assigned the unknown type '" + arg.getType() + "'.");
		}

	}

	private String resolvePath(ArgConfig arg) throws WorkflowException
	{
		// if this path has to be resolved to a dataset path
		if (arg.getValue().startsWith("dataset:"))
		{
			// retrieve dataset name
			String dsName = arg.getValue().replace("dataset:", "");
			try
			{
				return resolveDatasetPath(arg, dsName);
			} catch (FileSystemException e)
			{
				operationLogger.error("{}: Cannot resolve dataset path for argument: '{}' with selector '{}'.",
						getLoggingContext(), arg.getValue(), arg.getSelector(), e);
				throw new WorkflowException("Cannot resolve dataset path for argument: " + arg.getValue() + " with selector "
						+ arg.getSelector(), e);
			}
		} else if (arg.getValue().startsWith("moduledir")) // if this path has to be resolved to the module
																																			// buffer/scratch directory
		{
			try
			{
				// get the current module path
				FileObject outputDir = getWorkDir();

				// in case the selector is set resolve it
				if (arg.getSelector() != null && !arg.getSelector().equals(""))
				{
					outputDir = outputDir.resolveFile(arg.getSelector());
				}

				// create the module directory if it doesn't exist
				if (!outputDir.exists())
				{
					// The directory is created as a side effect of resolving the argument, so the
					// executable can write into it.
					outputDir.createFolder();
				}

				return outputDir.getName().getPath();
			} catch (FileSystemException e)
			{
				operationLogger.error("{}: Cannot resolve module path for argument: '{}' with selector '{}'",
						getLoggingContext(), arg.getValue(), arg.getSelector(), e);
				throw new WorkflowException("Cannot resolve module path for argument: " + arg.getValue() + " with selector "
						+ arg.getSelector(), e);
			}
		}
		// in any other case we have an unrecognized argument value
		else
		{
			throw new WorkflowException("Unrecognized path argument value: " + arg.getValue());
		}
	}

	/**
	 * Resolve dataset path on input or output datasets
	 * 
	 * @throws WorkflowException
	 * @throws FileSystemException
	 */
	private String resolveDatasetPath(ArgConfig arg, String dsName) throws WorkflowException, FileSystemException
	{
		// try to use retrieve dataset from input datasets
		Dataset dataset = getInputDataset(dsName);

		if (dataset == null) // if the dataset is null use the working directory of this (the current) module
		{
			// try to retrieve the dataset from output datasets
			for (Dataset out : getOutputDatasets())
			{
				if (dsName.equals(out.getName()))
				{
					dataset = out;
					break;
				}
			}

			if (dataset == null)
			{
				throw new WorkflowException("Dataset " + dsName + " doesn't exist.");
			}

			// Output dataset paths are built from the name under the work directory, not from the
			// dataset object, and are not checked for existence.
			FileObject outDir = getWorkDir().resolveFile(dsName);
			// in case it has a selector, resolve it
			if (arg.getSelector() != null && !arg.getSelector().equals(""))
			{
				outDir = outDir.resolveFile(arg.getSelector());
			}

			operationLogger.trace("{}: Arg for dataset name '{}' has been resolved as output dataset with path '{}'.",
					getLoggingContext(), dsName, outDir.getName().getPath());

			return outDir.getName().getPath();
		} else
		// if the dataset is not null then the argument is an input dataset. Resolve
		{
			FileObject datasetPath = FileUtils.resolvePath(dataset.getPath());

			// fail here if the logical dataset path does not exist
			if (!datasetPath.exists())
			{
				operationLogger.error("{}: The input dataset path '{}' does not exist.", getLoggingContext(),
						datasetPath.getName().getPath());
				throw new WorkflowException(
						"The input dataset path '" + datasetPath.getName().getPath() + "' does not exist.");
			}

			// in case it has a selector, resolve it
			if (arg.getSelector() != null && !arg.getSelector().equals(""))
			{
				// Input selectors are regular expressions matched in the dataset directory;
				// exactly one match is required, zero or several fail.
				FileObject[] matches = FileUtils.getFilesFromDirectoryMatchingRegex(arg.getSelector(), datasetPath, false);

				// fail here if for any reason we have no matches for this path argument
				if (matches == null || matches.length == 0)
				{
					operationLogger.error("{}: Cannot find subpath for argument: '{}' with selector '{}'", getLoggingContext(),
							arg.getValue(), arg.getSelector());
					throw new WorkflowException("Cannot find subpath for argument: " + arg.getValue() + " with selector "
							+ arg.getSelector());
				}

				// fail here if for any reason we have multiple matches for this path argument
				if (matches.length > 1)
				{
					operationLogger.error("{}: Multiple match for path argument for argument: '{}' with selector '{}'",
							getLoggingContext(), arg.getValue(), arg.getSelector());
					throw new WorkflowException("Multiple match for path argument for argument: " + arg.getValue()
							+ " with selector " + arg.getSelector());
				}

				// when we have exactly one match we resolve to this matching file
				datasetPath = matches[0];
			}
			// in case it has no selector, use the dataset path itself as argument to the executable

			operationLogger.trace("{}: Arg for dataset name '{}' has been resolved as input dataset with path '{}'.",
					getLoggingContext(), dsName, datasetPath.getName().getPath());

			return datasetPath.getName().getPath();
		}
	}

	/**
	 * Generate the name of the directory used as temporary storage for the
	 * module's output.
	 */
	public String getBufferDirSubpath()
	{
		// For process "p42" and module "align" this gives "process_id_p42_align".
		return "process_id_" + workflow.getProcessId() + "_" + getName();
	}

	@Override
	public boolean canReleaseInputs()
	{
		return canReleaseInputs;
	}

	@Override
	public void setCanReleaseInputs()
	{
		canReleaseInputs = true;
	}

	@Override
	public String getVersion()
	{
		return moduleConfig.getVersion();
	}

	@Override
	public void cleanUp()
	{
		// A failed delete leaves cleanedUp false, so a later call retries; a success makes further
		// calls no-ops.
		if (!cleanedUp)
		{
			try
			{
				deleteModuleDir();
				cleanedUp = true;
			} catch (FileSystemException e)
			{
				operationLogger.error("{}: Work directory cleanup failed:'{}'.", getLoggingContext(), getWorkDir(), e);
			}
		}
	}

	@Override
	public boolean isCleanedUp()
	{
		return cleanedUp;
	}

	@Override
	public void setCleanedUp(boolean cleanedUp)
	{
		this.cleanedUp = cleanedUp;
	}

	/**
	 * Deletes the module work directory (its own work directory and its content,
	 * which are created in the scratch/buffer directory)
	 * 
	 * @throws FileSystemException
	 */
	private void deleteModuleDir() throws FileSystemException
	{
		FileUtils.deleteAll(getWorkDir());
		operationLogger.debug("{}: Module directory '{}' has been deleted.", getLoggingContext(), getWorkDir());
	}

	@Override
	public String getLoggingContext()
	{
		// The context is the workflow context plus ":" and the module name, e.g. "wf1:align".
		return getWorkflow().getLoggingContext() + ":" + getName();
	}
}
