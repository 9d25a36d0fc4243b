/*
 * Checks the byte size of each given file against the target value using the configured
 * comparator. A null or empty array is an error. Each resource must be a file. The first file
 * whose size fails the comparison ends the loop with a warning or an error exception, chosen by
 * the fail status.
 */
package ch.torrivo.bee.workflowmanager.validation;

import ch.torrivo.bee.config.workflow.ValidationConfig;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.slf4j.Logger;

public class SizeValidator extends Validator {

	private final static Logger operationLogger = LoggerCreator
			.getLogger(LoggerFunction.OPERATION, SizeValidator.class);

	
	public SizeValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	protected void doValidate(FileObject[] resourcesToValidate) throws ValidationErrorException,
			ValidationWarningException {
		
		// Sizes cannot be checked without files, so a missing resource is an error, unlike the
		// count check where zero is a valid result.
		if (resourcesToValidate==null || resourcesToValidate.length < 1){
			operationLogger.error("Validation could not be done, since no files matching regex '{}' were found in the search subdirectory '{}'.", resourceRegex, subDir);
			throw new ValidationErrorException("Validation could not be done, since no files matching regex '" + resourceRegex + "' were found in the search subdirectory '" + subDir + "'.");
		}
		else {
		
			for (FileObject resource : resourcesToValidate){
				
				try {
					// Folders and non-existent resources have no content size, so they are
					// rejected before getContent is called.
					if (!resource.getType().equals(FileType.FILE)){
						operationLogger.error("Validation could not be done, since the resource '{}' is not a file.", resource.getName().getPath());
						throw new ValidationErrorException("Validation could not be done, since the resource '" + resource.getName().getPath() + "' is not a file.");
					}
					long fileSize = resource.getContent().getSize(); //can throw FileSystemException
					// The size is a long and the target an int, widened when compared. Example:
					// LESS_OR_EQUAL with target 1024 passes a 1000-byte file and fails a 2048-byte
					// one.
					if (this.compare(fileSize, targetValue, comparator)){
						operationLogger.debug("Passed file size validation: file '{}' has size '{}' as expected.", resource.getName().getBaseName(), fileSize);
					}
					else {
						operationLogger.info("Failed file size validation: file '{}' has size '{}' when expected '{} {}'.", new Object[] { resource.getName().getPath(), fileSize, comparator, targetValue});
						
						// Warning or error is picked from the fail status; any other status is
						// treated as a broken workflow description.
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
				} catch (FileSystemException e) {
					// A failure of getType or getSize ends up here, turned into a validation error
					// that keeps the cause.
					operationLogger.error("File system error while accessing the resource '{}'.", resource.getName().getPath(), e);
					throw new ValidationErrorException("File system error while accessing the resource '" + resource.getName().getPath() + "'.", e);
				}
				
				
			}
		}
	}
}
