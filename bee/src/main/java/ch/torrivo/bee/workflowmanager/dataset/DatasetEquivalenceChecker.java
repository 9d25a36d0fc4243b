package ch.torrivo.bee.workflowmanager.dataset;

/**
 * Interface for checking if an equivalent dataset for a given dataset already exists. 
 * 
 *
 */
public interface DatasetEquivalenceChecker {
	
	/**
	 * Checks if an equivalent dataset for a given dataset already exists.
	 * 
	 * @param dataset - dataset sought an equivalent for.
	 * @return If an equivalent dataset was found, returns the dataset, 
	 *         otherwise returns null. 
	 */
	Dataset hasEquivalentDataset(Dataset dataset);
}
