package ch.torrivo.bee.workflowmanager.storage;

import ch.torrivo.bee.workflowmanager.dataset.DatasetState;

import java.util.Properties;

/**
 * Represents the storage report of an OpenBIS storage provider, read from
 * storage properties.
 */
public class OpenbisStorageReport
{
    /**
     * These keys must match the property names written by the storage provider's report.
     */
    public static String STORAGE_PROVIDER_DATASET_ID = "storage_provider.dataset.id";
    public static String STORAGE_PROVIDER_STORAGE_STATUS = "storage_provider.storage.status";
    public static String STORAGE_PROVIDER_MESSAGE = "storage_provider.message";
    
    private String datasetId;
    private DatasetState storageStatus;
    private String storageMessage;

    
    /**
     * Creates a storage request report.
     * 
     * @param storageProperties must contain a dataset ID if the contained status
     * is successful; a message is read if the status is failed.
     * @throws IllegalArgumentException if the status is not supported,
     * or needed entries are missing.
     */
    public OpenbisStorageReport(final Properties storageProperties) 
            throws IllegalArgumentException
    {
        if (storageProperties == null) {
            throw new IllegalArgumentException("An OpenBIS storage report can not be created "
                    + "because the constructor parameter 'storage properties' is null.");
        }
        
        // A missing status key is rejected here; a name that matches no DatasetState constant
        // throws IllegalArgumentException from valueOf itself.
        String storageStatusName = storageProperties.getProperty(STORAGE_PROVIDER_STORAGE_STATUS);
        if (storageStatusName == null) {
            throw new IllegalArgumentException("The storage request report does not"
                    + " contain the storage status.");
        }
        DatasetState storageStatus = DatasetState.valueOf(storageStatusName);
        
        switch (storageStatus)
        {
            // Only the two terminal storage outcomes are accepted; every other DatasetState value
            // falls to the default branch.
            case STORAGE_SUCCESSFUL:
                this.datasetId = storageProperties.getProperty(STORAGE_PROVIDER_DATASET_ID);
                // A successful report is unusable without the dataset ID, so its absence is
                // rejected rather than stored as null.
                if (this.datasetId == null) {
                    throw new IllegalArgumentException("The storage request report does not"
                            + " contain the storage provider dataset ID.");
                }
                this.storageStatus = DatasetState.STORAGE_SUCCESSFUL;
                break;
            case STORAGE_FAILED:
                this.storageStatus = DatasetState.STORAGE_FAILED;
                // The message stays optional: a failed report without one keeps a null message.
                this.storageMessage = storageProperties.getProperty(STORAGE_PROVIDER_MESSAGE);
                break;
            default:
                throw new IllegalArgumentException("The storage request report contains "
                        + "the usupported storage status '" + storageStatus +  "'.");
        }
    }
    
    
    String getDatasetId() {
        return datasetId;
    }


    DatasetState getStorageStatus() {
        return storageStatus;
    }


    String getStorageMessage() {
        return storageMessage;
    }
}
