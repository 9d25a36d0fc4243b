/*
 * Counts how often a configured pattern matches in each given file using FileUtils.grep, then
 * checks that count against a target value with the inherited compare method. Files are checked in
 * order, and the first file that is not a regular file, cannot be typed, or fails the comparison
 * ends the run with an exception, so the remaining files are never read. The configured fail
 * status decides whether a failed comparison raises a warning or an error.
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

public class ContentValidator extends Validator
{

	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ContentValidator.class);

	public ContentValidator(final ValidationConfig validationConfig)
	{
		super(validationConfig);
	}

	@Override
	protected void doValidate(final FileObject[] filesToValidate) throws ValidationErrorException, ValidationWarningException
	{
		// Null and empty arrays both go to the else branch, so a validation with nothing to check
		// is reported as an error instead of passing silently.
		if (filesToValidate != null && filesToValidate.length >= 1)
		{
			for (final FileObject fileToValidate : filesToValidate)
			{
				try
				{
					// Directories and other non-file types are rejected before grep runs, so the
					// count is only ever taken from file content.
					if (fileToValidate.getType() != FileType.FILE)
					{
						operationLogger
								.error("The resource '{}' could not be validated since it is not a file.", fileToValidate.getName().getPath());
						throw new ValidationErrorException("The resource '" + fileToValidate.getName().getPath()
								+ "' could not be validated since it is not a file.");
					}
				}
				catch (final FileSystemException e)
				{
					// Only the getType call is inside the try, so only its file system failure
					// reaches this point; it is logged and rethrown as an error with the original
					// cause kept.
					operationLogger.error("File system error while checking the type of file object '{}'.", fileToValidate.getName().getPath(), e);
					throw new ValidationErrorException(
							"File system error while checking the type of file object '" + fileToValidate.getName().getPath() + "'.", e);
				}

				final int countLineMatches = FileUtils.grep(fileToValidate, contentRegex);

				if (compare(countLineMatches, targetValue, comparator))
				{
					operationLogger.debug(
							"Passed file content validation: pattern '{}' in file '{}' was found '{}' times as expected.",
							new Object[] { contentRegex, fileToValidate.getName().getBaseName(), countLineMatches });
				}
				else
				{
					operationLogger.info(
							"Failed file content validation: pattern '{}' in file '{}' was found '{}' times when expected '{} {}' times",
							new Object[] { contentRegex, fileToValidate.getName().getPath(), countLineMatches, comparator, targetValue });

					// Throwing here ends the loop, so with three files a failure on the second
					// leaves the third unchecked; a status other than warning or error is treated
					// as a broken workflow description.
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
						throw new IllegalArgumentException(
								"Workflow description file contains the unsupported fail status '" + failStatus + "'.");
					}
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
