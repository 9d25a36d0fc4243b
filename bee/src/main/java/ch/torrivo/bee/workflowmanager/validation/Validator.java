/*
 * Base for the validators. It copies one ValidationConfig into fields, collects the resources to
 * check, and leaves the check itself to subclasses through doValidate. Resources are gathered
 * either by a regex search below a subdirectory of a search directory, or by looking up a named
 * entry in a map of known files. The compare method applies the configured comparator to a
 * measured value, and subclasses read the shared fields directly. The setters can change a field
 * after construction, and later validate calls use the changed value.
 */
package ch.torrivo.bee.workflowmanager.validation;

import ch.torrivo.bee.config.workflow.ValidationConfig;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;

import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

public abstract class Validator {
	
	private final static Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, Validator.class);
	
	/**
	 * Resolved against the search directory passed to validate.
	 */
	protected String subDir;
	/**
	 * Used as a file name regex in a directory search, but as a plain key name in a map lookup.
	 */
	protected String resourceRegex;
	protected String contentRegex;
	protected ValidationConfig.Comparator comparator;
	protected int targetValue;
	protected ValidationConfig.FailStatus failStatus;
	protected String failMessage;
	
	/**
	 * All values are read once here, so later changes to the config object do not reach this
	 * validator.
	 */
	public Validator(ValidationConfig validationConfig){
		this.subDir = validationConfig.getSubDir();
		this.resourceRegex = validationConfig.getRegex();
		this.contentRegex = validationConfig.getContentRegex();
		this.comparator = validationConfig.getComparator();
		this.targetValue = validationConfig.getTargetValue();
		this.failStatus = validationConfig.getFailStatus();
		this.failMessage = validationConfig.getFailMessage();
	}

	public String getSubDir() {
		return subDir;
	}

	public void setSubDir(String subDir) {
		this.subDir = subDir;
	}

	public String getResourceRegex() {
		return resourceRegex;
	}

	public void setResourceRegex(String resourceRegex) {
		this.resourceRegex = resourceRegex;
	}

	public String getContentRegex() {
		return contentRegex;
	}

	public void setContentRegex(String contentRegex) {
		this.contentRegex = contentRegex;
	}

	public ValidationConfig.Comparator getComparator() {
		return comparator;
	}

	public void setComparator(ValidationConfig.Comparator comparator) {
		this.comparator = comparator;
	}

	public int getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(int targetValue) {
		this.targetValue = targetValue;
	}

	public ValidationConfig.FailStatus getFailStatus() {
		return failStatus;
	}

	public void setFailStatus(ValidationConfig.FailStatus failStatus) {
		this.failStatus = failStatus;
	}	
	
	public String getFailMessage() {
		return failMessage;
	}

	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}
	
	/**
	 * Resources are found first and then checked, so lookup failures throw before any subclass
	 * check runs.
	 */
	public void validate(FileObject searchDir) throws ValidationErrorException, ValidationWarningException{
		doValidate(getResourcesToValidate(searchDir));
	}
	
	public void validate(Map<String, FileObject> resourcesDictionary) throws ValidationErrorException, ValidationWarningException{
		doValidate(getResourcesToValidate(resourcesDictionary));
	}	
	
	protected abstract void doValidate(FileObject[] resourcesToValidate) throws ValidationErrorException, ValidationWarningException;
	
	protected FileObject[] getResourcesToValidate(FileObject searchDir) throws ValidationErrorException{
		FileObject resourcesDir = null;
		
		try{
			// If resolveFile throws, resourcesDir is still null, which the catch block uses to
			// choose which path to report.
			resourcesDir = searchDir.resolveFile(subDir);
			return FileUtils.getFilesFromDirectoryMatchingRegex(resourceRegex, resourcesDir, true);
			
		} catch (FileSystemException e) {
			// resolving the subdirectory itself may have failed
			String resourcesDirPath = resourcesDir != null ? resourcesDir.getName().getPath() : subDir;
			// The exception is the last element of the argument array, so SLF4J logs it as the
			// throwable and not as a placeholder value.
			operationLogger.error("File system error while looking for files with name matching regex '{}' in the module's subdirectory '{}'.", new Object[]{resourceRegex, resourcesDirPath, e});
			throw new ValidationErrorException("File system error while looking for files with name matching regex '" + resourceRegex + "' in the module's subdirectory '" + resourcesDirPath + "'.", e);
		}
	}	
	
	/**
	 * Finds the map entry whose key equals resourceRegex, ignoring case. The result is an array of
	 * one file if it exists, an empty array if it does not, or an error if no key matches.
	 */
	protected FileObject[] getResourcesToValidate(Map<String, FileObject> resourcesDictionary) throws ValidationErrorException{
		FileObject[] resourcesToValidate=null;
		
		for (String key : resourcesDictionary.keySet()){
			// This compares whole strings, not a regex match; example: resourceRegex "Output"
			// selects the key "output" but not "output2".
			if (resourceRegex.equalsIgnoreCase(key)){
				try{
					// The refresh happens before exists, so file state that may be cached is read
					// again and reflects changes made since the file object was created.
					resourcesDictionary.get(key).refresh();
					if (resourcesDictionary.get(key).exists()){
						resourcesToValidate = new FileObject[]{resourcesDictionary.get(key)};
					}
					else{
						// A missing file gives an empty array: the count check then measures zero,
						// while the content and size checks report an error.
						resourcesToValidate = new FileObject[]{};
					}
					// The search stops at the first matching key, so if several keys differ only
					// in case, only one of them is used.
					break;					
				} catch (FileSystemException e) {
					operationLogger.error("Error while accessing file '{}'.", resourcesDictionary.get(key).getName().getPath(), e);
					throw new ValidationErrorException("Error while accessing file '" + resourcesDictionary.get(key).getName().getPath() + "'.", e);
				}
			}
		}
		
		// Still null only when no key matched, since every matching key sets an array or throws.
		if (resourcesToValidate==null){
			operationLogger.warn("The 'regex' resource variable '{}' is not supported.", resourceRegex);
			throw new ValidationErrorException("The 'regex' resource variable '" + resourceRegex + "' is not supported.");
		}
		
		return resourcesToValidate;
	}
	
	
	/**
	 * The int arguments from the subclasses are widened to long, so one method handles both counts
	 * and byte sizes. Example: compare(5, 3, GREATER) returns true and compare(5, 3, LESS) returns
	 * false.
	 */
	protected boolean compare(long measuredValue, long expectedValue, ValidationConfig.Comparator compareDirective){
		
		switch(compareDirective){
		case EQUAL:
		      return measuredValue == expectedValue;
		 case NOT_EQUAL:
		      return measuredValue != expectedValue;
		 case GREATER:
		      return measuredValue > expectedValue;
		 case LESS:
		      return measuredValue < expectedValue;
		 case GREATER_OR_EQUAL:
		      return measuredValue >= expectedValue;
		 case LESS_OR_EQUAL:
		      return measuredValue <= expectedValue;
		 // Reached only for a Comparator constant that has no case above.
		 default:
			 //this case should never be reached
			 operationLogger.error("The provided comparator '{}' is not supported.", compareDirective);
			 throw new IllegalArgumentException("The provided comparator '" + compareDirective + "' is not supported.");		 
		}
	}	


}
