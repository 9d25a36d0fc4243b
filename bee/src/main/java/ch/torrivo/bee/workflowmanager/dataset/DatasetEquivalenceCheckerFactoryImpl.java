/*
 * Creates a new equivalence checker for each parent dataset and gives every checker the one
 * storage provider passed to this factory, which the checker uses to look up that parent's derived
 * datasets.
 */
package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.workflowmanager.storage.StorageProvider;

public class DatasetEquivalenceCheckerFactoryImpl implements
		DatasetEquivalenceCheckerFactory {

	private final StorageProvider storageProvider;

	public DatasetEquivalenceCheckerFactoryImpl(StorageProvider storageProvider) {
		this.storageProvider = storageProvider;
	}
	
	@Override
	public DatasetEquivalenceChecker createDatasetEquivalenceCheckerForParentDataset(
			Dataset parentDataset) {
		
		return new DatasetEquivalenceCheckerImpl(storageProvider, parentDataset);
	}

}
