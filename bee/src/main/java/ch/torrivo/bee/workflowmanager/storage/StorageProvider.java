package ch.torrivo.bee.workflowmanager.storage;

import ch.torrivo.bee.exceptions.StorageException;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.util.List;

/**
 * Interface of a storage provider that handles datasets.
 *
 */
public interface StorageProvider {
	
	/**
	 * Fetches a dataset from the storage provider.
	 *  
	 * @param dataset Dataset to fetch.
	 * @throws ValidationErrorException Thrown if the dataset cannot be fetched.
	 */
	public void fetchDataset(Dataset dataset) throws ValidationErrorException;
	
	
	/**
	 * Stores the output dataset of a module in the storage provider.
	 *  
	 * @param dataset Dataset to store.
	 * @throws StorageException Thrown if an error occurs while storing the dataset.
	 */
	public void storeDataset(Dataset dataset) throws StorageException;


	/**
	 * Returns a list of datasets derived from the given dataset.
	 * 
	 * @param dataset Dataset whose derived datasets are requested.
	 * @return The derived datasets.
	 */
	public List<Dataset> getDerivedDatasets(Dataset dataset);
	

	/**
	 * Stops the storage provider.
	 */
	public void stop();

}
