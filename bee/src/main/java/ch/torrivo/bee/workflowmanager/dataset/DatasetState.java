package ch.torrivo.bee.workflowmanager.dataset;

/**
 * State of a dataset, indicating its storage state.
 */
public enum DatasetState
{
	/** The dataset was fetched from openBIS but storage has not
	 * yet been started (no storage activity of any sort, including 
	 * storage status creation by a module has been yet triggered).
	 */
	INITIALIZED,

	/** The dataset status has been created but storage has not yet started.
	  * This is a sub-state of the INITIALIZED state.
	  */
	STORAGE_INITIALIZED,
	
	/** The storage module is currently transfering the 
	 * dataset to openBIS. 
	 */
	STORAGE_RUNNING,
	
	/** The storage module has marked the dataset as 
	 * successfully stored. 
	 */
	STORAGE_SUCCESSFUL,
	
	/** The storage module's validation has some warnings 
	 * regarding the dataset. 
	 */
	STORAGE_WARNING,
	
	/** The storage module has marked the dataset as 
	 * not successfully stored. 
	 */
	STORAGE_FAILED,

	/** The dataset is waiting for a module to process it */
	VALID,
	
	/** The dataset was marked invalid and should not be processed */
	INVALID,
	
	/** The staging modules are currently copying the 
	 * dataset from openBIS to the staging folder. 
	 */
	STAGING_RUNNING,
	
	/** All staging modules have marked the dataset as 
	 * successfully staged. 
	 */
	STAGING_DONE,
	
	/** At least one staging module has staging validation 
	 * reporting some warnings about the dataset.
	 */
	STAGING_WARNING,
	
	/** At least one staging module has staging validation 
	 * reporting an error regarding the dataset.
	 */
	STAGING_ERROR;
	
    /**
	 * Is this dataset state one that indicates availability of the dataset in a dropbox.
	 * In such a case the dataset should be copied into a dropbox on the file system.
	 *
	 * @return True for STAGING_DONE, STAGING_WARNING and all STORAGE_ states, false otherwise.
	 */
	public boolean isAvailable()
	{
		// This depends on constant names, because toString() is not overridden. Every STORAGE_
		// constant counts as available, including STORAGE_INITIALIZED and STORAGE_FAILED, and so
		// would any new one. INITIALIZED, VALID, INVALID, STAGING_RUNNING and STAGING_ERROR return
		// false. Renaming a constant changes the result.
		return this == STAGING_WARNING || this == STAGING_DONE ||
				this.toString().startsWith("STORAGE_");
	}
}
