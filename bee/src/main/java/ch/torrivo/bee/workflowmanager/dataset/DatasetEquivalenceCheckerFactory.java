package ch.torrivo.bee.workflowmanager.dataset;

/**
 * Interface for factory creating DatasetEquivalenceChecker objects. 
 * 
 *
 */
public interface DatasetEquivalenceCheckerFactory {

	/**
	 * For a given parent dataset, creates and returns an object of class
	 * DatasetEquivalenceChecker.
	 * 
	 * @param parentDataset - the parent dataset, for which created 
	 *                        DatasetEquivalenceChecker checks equivalence.
	 * @return object of class DatasetEquivalenceChecker for  
	 *         a given parent dataset.
	 */
	DatasetEquivalenceChecker createDatasetEquivalenceCheckerForParentDataset(
			Dataset parentDataset);

}
