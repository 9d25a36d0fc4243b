/*
 * Checks how many resources the base class found, comparing that number with the target value
 * using the configured comparator. An empty array is a measured count of zero rather than an
 * error, so a rule such as EQUAL 0 can require that no matching resource exists.
 */
package ch.torrivo.bee.workflowmanager.validation;

import ch.torrivo.bee.config.workflow.ValidationConfig;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;

public class CountValidator extends Validator {

	private final static Logger operationLogger = LoggerCreator
			.getLogger(LoggerFunction.OPERATION, CountValidator.class);

	public CountValidator(ValidationConfig resourceValidationConfig) {
		super(resourceValidationConfig);
	}
	

	@Override
	protected void doValidate(FileObject[] resourcesToCount) throws ValidationErrorException,
			ValidationWarningException {
		
		// Example: comparator LESS, target 3, two matched files gives 2 < 3, so the check passes;
		// with three files it fails.
		if (this.compare(resourcesToCount.length, targetValue, comparator)){
			//validation passed
			operationLogger.debug("Passed resources count validation: pattern '{}' was found '{}' times as expected.", resourceRegex, resourcesToCount.length);
		}
		else{
			//validation failed
			operationLogger.info("Failed resources count validation: pattern '{}' was found '{}' times when expected '{} {}' times", new Object[]{resourceRegex, resourcesToCount.length, comparator, targetValue});
			// The fail status only decides whether the caller gets a warning or an error; both
			// carry the configured fail message.
			if (failStatus.equals(ValidationConfig.FailStatus.VALIDATION_WARNING)){
				throw new ValidationWarningException(failMessage);
			}
			else if(failStatus.equals(ValidationConfig.FailStatus.VALIDATION_ERROR)){
				throw new ValidationErrorException(failMessage);
			}
			else {
				operationLogger.error("Workflow description file contains the unsupported fail status '{}'.", failStatus);
				throw new IllegalArgumentException("Workflow description file contains the unsupported fail status '" + failStatus + "'.");
			}			
		}
	}
}
