package ch.torrivo.bee.workflowmanager.dataset;

/**
 * Enumeration for possible dataset parameters.
 */
public enum DatasetProperty 
{
	
	/** Link to dataset in the openBIS interface. */
	DATASET_LINK("DATASET_LINK");
	
	private String key;
	
    /**
     * Constructor.
     *
     * @param key A value from the property bundle which serves as key for dataset properties.
     */
	DatasetProperty(String key)
	{
		// DATASET_LINK is already upper case, so getProperty, which upper-cases keys, finds it
		// unchanged.
		this.key = key;
	}
	
	/** 
	 * @return A value from the property bundle which serves as key for dataset properties. 
	 */
	public String getKey()
	{
		return key;
	}
}
