/*
 * Basic task that sends the executable's standard output and error to files named after the task
 * in its working directory. Once the task is DONE, validate runs every validator with those two
 * log files bound to the names the resolver gives for task.log_stdout and task.log_stderr. It
 * collects the errors and warnings and sets VALIDATION_ERROR, VALIDATION_WARNING or VALIDATION_OK,
 * in that order of priority. The validation run is retried with exponential back-off, and if it
 * still fails, one extra validation error is recorded.
 */
package ch.torrivo.bee.workflowmanager.tasks;

import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.SimpleRetryable;
import ch.torrivo.bee.workflowmanager.validation.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

public class TaskImpl extends Task
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, TaskImpl.class);

    private final static String STDERR_EXTENSION = ".stderr";
    private final static String STDOUT_EXTENSION = ".stdout";

    /**
     * RetryableTask reads both fields directly from its parent and passes them on.
     */
    protected List<Validator> validators;
    
    protected final VariableResolver variableResolver;

    public TaskImpl(String name, Executable executable, List<Validator> validators, VariableResolver variableResolver, String loggingPrefix)
    {
        super(name, executable, loggingPrefix);

        FileObject stdErr;
        FileObject stdOut;

        try
        {
            // Task name align gives align.stdout and align.stderr; RetryableTask calls this with
            // its own work directory, so each try gets its own log files.
            stdErr = executable.getWorkDir().resolveFile(name + STDERR_EXTENSION);
            stdOut = executable.getWorkDir().resolveFile(name + STDOUT_EXTENSION);
        } catch (FileSystemException e)
        {
            // The failure becomes an unchecked exception, so construction does not complete.
            operationLogger.error("{}: Failed to resolve std out and error files.", getLoggingContext(), e);
            // we can't proceed without
            throw new RuntimeException(e);
        }

        this.getExecutable().setStdErrFile(stdErr);
        this.getExecutable().setStdOutFile(stdOut);

        this.validators = validators;
        this.variableResolver = variableResolver;
    }

    @Override
    public synchronized void validate()
    {
        if (this.getState() == TaskState.DONE) // only finished tasks should be
                                               // validated
        {
        	try
            {
        		new ExponentialBackOff(operationLogger).execute(new SimpleRetryable()
	            {
            		@Override
					public void execute() throws Exception
					{
						// Validators look up the log files under the resolver's default values for
						// these keys.
						Map<String, FileObject> taskResourceVariables = new HashMap<>();
						
						taskResourceVariables.put(variableResolver.getDefaultValue("task.log_stdout"), getExecutable().getStdOutFile());
						taskResourceVariables.put(variableResolver.getDefaultValue("task.log_stderr"), getExecutable().getStdErrFile());

						for (Validator validator : validators)
						{
							try
							{
								// A validator's error or warning is collected so the remaining
								// validators still run; any other exception ends this attempt and
								// triggers a back-off retry.
								validator.validate(taskResourceVariables);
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
            	operationLogger.error("{}: Task validation failed.", getLoggingContext(), e);
            	// This extra error makes the task end in VALIDATION_ERROR when validation itself
            	// could not run.
            	validationErrors.add(new ValidationErrorException("Task validation failed.", e));
            }
            

            // Errors take priority over warnings: one error and three warnings give
            // VALIDATION_ERROR.
            if (validationErrors.size() > 0 || validationWarnings.size() > 0)
            {
                if (validationErrors.size() > 0)
                {
                    changeState(TaskState.VALIDATION_ERROR);
                } else
                {
                    changeState(TaskState.VALIDATION_WARNING);
                }
            } else
            {
                changeState(TaskState.VALIDATION_OK);
            }
        }
    }

    public List<Validator> getValidators()
    {
        return validators;
    }
}
