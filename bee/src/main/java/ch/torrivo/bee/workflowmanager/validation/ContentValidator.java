/*
 * Checks each given file by counting how often the configured content regex occurs in it, and
 * compares that count with the target value using the configured comparator. The files come from
 * one of the base class validate methods, which calls doValidate. A null or empty array counts as
 * an error here. The loop stops at the first file that fails, by throwing a warning or an error
 * chosen by the fail status. Resources that are not files, and file system errors, always become
 * error exceptions.
 */
package ch.torrivo.bee.workflowmanager.validation;

import ch.torrivo.bee.config.workflow.ValidationConfig;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.slf4j.Logger;

public class ContentValidator extends Validator {

	private final static Logger operationLogger = LoggerCreator
			.getLogger(LoggerFunction.OPERATION, ContentValidator.class);	
	
	public ContentValidator(ValidationConfig contentValidationConfig) {
		super(contentValidationConfig);
	}

	@Override
	protected void doValidate(FileObject[] resourcesToValidate) throws ValidationErrorException, ValidationWarningException{
		
		// There is no count to take without files, so a null or empty array fails as an error,
		// even when the comparator would accept zero.
		if (resourcesToValidate==null || resourcesToValidate.length < 1){
			operationLogger.error("Validation could not be done, since no files matching regex '{}' were found in the search subdirectory '{}'.", resourceRegex, subDir);
			throw new ValidationErrorException("Validation could not be done, since no files matching regex '" + resourceRegex + "' were found in the search subdirectory '" + subDir + "'.");
		}
		else {
		
			for (FileObject resource : resourcesToValidate){
				try {
					// Only FileType.FILE is accepted, so folders and non-existent resources are
					// rejected before they are searched.
					if (!resource.getType().equals(FileType.FILE)){
						operationLogger.error("The resource '{}' could not be validated since it is not a file.", resource.getName().getPath());
						throw new ValidationErrorException("The resource '" + resource.getName().getPath() + "' could not be validated since it is not a file.");		
					}
					int foundOccurrences = FileUtils.grep(resource, contentRegex);
					
					// Example: comparator GREATER_OR_EQUAL, target 1, regex never found gives
					// count 0; 0 >= 1 is false, so this file fails.
					if (!this.compare(foundOccurrences, targetValue, comparator)){
						operationLogger.info("Failed file content validation: pattern '{}' in file '{}' was found '{}' times when expected '{} {}' times", new Object[]{contentRegex, resource.getName().getPath(), foundOccurrences, comparator, targetValue});
						
						// The configured fail message is the text of the exception, while the
						// measured details only go to the log above.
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
					operationLogger.debug("Passed file content validation: pattern '{}' in file '{}' was found '{}' times as expected.", contentRegex, resource.getName().getBaseName(), foundOccurrences);
					
				}
				catch (FileSystemException e){
					// The failing resource's path is put in the message and the cause is kept, so
					// the caller sees only ValidationErrorException.
					operationLogger.error("File system error while checking the type of file object '{}'.", resource.getName().getPath(), e);
					throw new ValidationErrorException("File system error while checking the type of file object '" + resource.getName().getPath() + "'.", e);
				}
			}
		}
	}
	
}
