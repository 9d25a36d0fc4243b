/*
 * Checks that the byte size of each given regular file, read from its content, satisfies the
 * configured comparison against a target value through the inherited compare method. Files are
 * processed in order, and the first non-file, file system failure or failed comparison stops the
 * run by throwing, so the remaining files stay unchecked. A failed comparison raises a warning or
 * an error according to the configured fail status, and a null or empty input always raises an
 * error.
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

public class SizeValidator extends Validator
{

	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, SizeValidator.class);

	public SizeValidator(final ValidationConfig validationConfig)
	{
		super(validationConfig);
	}

	@Override
	protected void doValidate(final FileObject[] filesToValidate) throws ValidationErrorException, ValidationWarningException
	{
		if (filesToValidate != null && filesToValidate.length >= 1)
		{
			for (final FileObject fileToValidate : filesToValidate)
			{
				try
				{
					if (fileToValidate.getType() == FileType.FILE)
					{
						// getSize can itself throw FileSystemException, so the read sits inside
						// the try and is reported the same way as a failed type check.
						final long fileSize = fileToValidate.getContent().getSize();

						if (compare(fileSize, targetValue, comparator))
						{
							operationLogger.debug("Passed file size validation: file '{}' has size '{}' as expected.", fileToValidate.getName()
									.getBaseName(), fileSize);
						}
						else
						{
							operationLogger.info("Failed file size validation: file '{}' has size '{}' when expected '{} {}'.", new Object[] {
									fileToValidate.getName().getPath(), fileSize, comparator, targetValue });

							// Same status mapping as the content check: warning and error become
							// their matching exceptions, and any other value is rejected as an
							// unsupported setting.
							if (failStatus.equals(ValidationConfig.FailStatus.VALIDATION_WARNING))
							{
								throw new ValidationWarningException(failMessage);
							}
							else if (failStatus.equals(ValidationConfig.FailStatus.VALIDATION_ERROR))
							{
								throw new ValidationErrorException(failMessage);
							}
							else
							{
								operationLogger.error("Workflow description file contains the unsupported fail status '{}'.", failStatus);
								throw new IllegalArgumentException("Workflow description file contains the unsupported fail status '" + failStatus
										+ "'.");
							}
						}
					}
					else
					{
						operationLogger.error("Validation could not be done, since the resource '{}' is not a file.", fileToValidate.getName()
								.getPath());
						throw new ValidationErrorException("Validation could not be done, since the resource '"
								+ fileToValidate.getName().getPath() + "' is not a file.");
					}
				}
				catch (final FileSystemException e)
				{
					// Wraps file system errors from both the type check and the size read, keeping
					// the original exception as the cause.
					operationLogger.error("File system error while accessing the resource '{}'.", fileToValidate.getName().getPath(), e);
					throw new ValidationErrorException("File system error while accessing the resource '" + fileToValidate.getName().getPath()
							+ "'.", e);
				}
			}
		}
		else
		{
			operationLogger.error(
					"Validation could not be done, since no files matching regex '{}' were found in the search subdirectory '{}'.", resourceRegex,
					subDir);
			throw new ValidationErrorException(
					"Validation could not be done, since no files matching regex '" + resourceRegex
							+ "' were found in the search subdirectory '" + subDir + "'.");
		}

	}

}
