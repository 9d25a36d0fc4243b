/*
 * Connects the workflow engine to an OpenBIS server in two directions. It reads dataset records,
 * paths, sizes and sample properties through a shared OpenBIS service facade, and it writes output
 * datasets into OpenBIS dropbox directories on the local file system. Every read first calls
 * checkOpenbisFacade, which checks the session and rebuilds the facade on failure, and treats a
 * null facade afterwards as no connection. Reads turn an OpenBIS DataSet into a Dataset through
 * createDataset, which either fully resolves path, size and sample data or only copies properties
 * and identifiers. Writes rsync the data into a per-module, per-process directory inside the
 * chosen dropbox, add a metadata file and a workflow XML beside it, and finally drop a marker file
 * next to that directory.
 */
package ch.torrivo.bee.workflowmanager.storage;

import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.exceptions.StorageException;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.Retryable;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetImpl;
import ch.torrivo.bee.workflowmanager.dataset.DatasetProperty;
import ch.torrivo.bee.workflowmanager.dataset.MetadataExtractor;
import ch.torrivo.bee.workflowmanager.dataset.OutputDatasetMetadataExtractor;
import ch.torrivo.cisd.common.exceptions.UserFailureException;
import ch.torrivo.cisd.openbis.dss.client.api.v1.DataSet;
import ch.torrivo.cisd.openbis.dss.client.api.v1.IOpenbisServiceFacade;
import ch.torrivo.cisd.openbis.dss.client.api.v1.OpenbisServiceFacadeFactory;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.Sample;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.SampleFetchOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * Each constructor call replaces the static facade, so all instances share whichever facade was
 * created or recovered last. The other fields belong to the instance and are read from
 * SystemConfig once, at construction.
 */
public class OpenbisStorageProvider implements StorageProvider
{
    /**
     * Followed by the per-run directory name, e.g. module_segm_process_id_42, to name the marker
     * file that sits in the dropbox directory beside that run directory.
     */
    static final String MARKER_FILENAME_PREFIX = ".MARKER_is_finished_";

    /**
     * Name of the properties file that storeDataset writes into the per-run directory from the
     * metadata extractor's output.
     */
    static final String METADATA_FILENAME = "metadata.properties";

    /**
     * The prefix of the storage report file name of a dataset.
     */

    static final String DATASET_ID_PREFIX = "dataset_process_id_";

    /**
     * Appended after DATASET_ID_PREFIX and the dataset code in getStorageReportFileName.
     */
    static final String STORAGE_REPORT_EXTENSION = ".properties";

    /**
     * Used only when the constructor tolerates a failed facade creation and leaves it to later
     * recovery; every other message goes to operationLogger.
     */
    private static final Logger applicationLogger = LoggerCreator.getLogger(LoggerFunction.APPLICATION, OpenbisStorageProvider.class);

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, OpenbisStorageProvider.class);

    /** The number of retries of executing rsync operation. */
    protected static final int RSYNC_RETRY_COUNT = 3;

    /**
     * fetchDataset assigns this type to a dataset that has none, and accepts it only when OpenBIS
     * reports the same type, compared case-insensitively.
     */
    protected static final String WORKFLOW_DATASET_TYPE = "HCS_BEE_WORKFLOW_XML";

    /**
     * createDataset and addDatasetsFromContainer set this key and DATASET_TYPE on every Dataset
     * they build, after the OpenBIS properties, so the code and type are also available as
     * ordinary properties.
     */
    protected static final String DATASET_PROPERTY_ID = "DATASET_ID";

    protected static final String DATASET_PROPERTY_TYPE = "DATASET_TYPE";

    protected static final String DATASET_PROPERTY_EXPERIMENT_NAME = "EXPERIMENT_NAME";

    /**
     * Set only on a full fetch, from the container's sample when there is a container and from the
     * dataset's own sample otherwise; the value may be null.
     */
    protected static final String DATASET_PROPERTY_SAMPLE_NAME = "SAMPLE_NAME";

    /**
     * Set only on entries built for datasets inside a container, holding that container's code.
     */
    protected static final String DATASET_PROPERTY_CONTAINER_ID = "CONTAINER_ID";

    /**
     * Put in front of each sample property name, so a sample property NAME is stored on the
     * dataset as sample.NAME, apart from a dataset property NAME.
     */
    private static final String SAMPLE_PROPERTY_PREFIX = "sample.";

    /**
     * The OpenBIS service facade for file transfer service objects.
     */
    private static IOpenbisServiceFacade openbisFacade;

    /**
     * The root directory of the OpenBIS dropboxes.
     */

    private Path dropboxRoot = Paths.get(SystemConfig.getInstance().getStorageDropboxDir());

    /**
     * Local store root handed to DataSet.tryLinkToContents; when that yields no file, the DSS
     * internal path is used instead.
     */
    private String openbisDssStoreRoot;

    /**
     * Regex that FileUtils.findFiles matches under a dataset's root to choose its path; when
     * several entries match, the last one is used.
     */
    private String storageDatasetTargetPath;

    /**
     * Credentials and URL are kept so checkOpenbisFacade can log in again; openbisUrl is also the
     * base of every dataset link.
     */
    private String openbisUserName;

    private String openbisPassword;

    private String openbisUrl;

    /**
     * Produces the key/value pairs that storeDataset writes to metadata.properties.
     */
    private MetadataExtractor metadataExtractor;

    /**
     * Name of the OpenBIS property holding a dataset's size as a decimal long. It is read from the
     * container when there is one.
     */
    private String datasetSizePropertyName;

    /**
     * Initializes the fields.
     */
    public OpenbisStorageProvider() throws IllegalArgumentException, IOException
    {
        // Check that the dropbox root directory exists.
        if (Files.notExists(dropboxRoot))
        {
            // Files.notExists is false when existence cannot be determined, so construction stops
            // here only when the dropbox root is known to be absent.
            throw new IllegalArgumentException("The dropbox directory '" + dropboxRoot + "' does not exist.");
        }

        // Every setting is copied into a field once here, so later changes to SystemConfig do not
        // reach this instance.
        openbisDssStoreRoot = SystemConfig.getInstance().getStorageStoreDir();
        storageDatasetTargetPath = SystemConfig.getInstance().getStorageDatasetTargetPath();
        openbisUserName = SystemConfig.getInstance().getOpenbisUsername();
        openbisPassword = SystemConfig.getInstance().getOpenbisPassword();
        openbisUrl = SystemConfig.getInstance().getOpenbisUrl();
        datasetSizePropertyName = SystemConfig.getInstance().getStorageDatasetSizeProperty();

        // Extracts the metadata for all data sets sent to storage.
        metadataExtractor = new OutputDatasetMetadataExtractor();

        try
        {
            // Assigns the static facade shared by all instances; checkOpenbisFacade passes the
            // same 60000L value when it rebuilds the facade.
            openbisFacade =
                    OpenbisServiceFacadeFactory.tryCreate(openbisUserName, openbisPassword, openbisUrl,
                            60000L);
        } catch (UserFailureException e)
        {
            // A rejected login counts as a configuration error and aborts construction. Any other
            // failure, such as an unreachable server, is only logged and leaves the facade as it
            // was, possibly null.
            throw new IllegalArgumentException("The OpenBIS user name '" + openbisUserName + "' could not be authenticated.", e);
        } catch (Exception e)
        {
            applicationLogger.error(
                    "Error while trying to initialize the OpenBIS facade for the first time. Trying later.", e);
        }
    }

    /**
     * Gives ExponentialBackOff two steps: execute, which calls checkSession, and recover, which
     * logs in again and replaces the facade. If the back-off finally throws, the facade is set to
     * null, which getDataset and getDerivedDatasets report as no connection. When no facade was
     * ever created, execute throws on the null field, and the back-off's handling of that failure
     * decides whether recover builds one.
     */
    private synchronized void checkOpenbisFacade()
    {
        try
        {

            new ExponentialBackOff(operationLogger).execute(new Retryable()
            {
                @Override
                public void recover() throws Exception
                {
                    openbisFacade =
                            OpenbisServiceFacadeFactory.tryCreate(openbisUserName, openbisPassword, openbisUrl,
                                    60000L);
                }

                @Override
                public void execute() throws Exception
                {
                    openbisFacade.checkSession();
                }
            });
        } catch (Exception e)
        {

            // Any exception that escapes the back-off is absorbed here; callers learn of it only
            // through the null facade.
            operationLogger.error("Cannot initialiaze OpenBIS connection.", e);
            openbisFacade = null;
        }
    }

    /**
     * Stops all operation of this class by logging out of the OpenBIS session.
     */
    @Override
    public void stop()
    {
        // The facade is null if it was never created or if the last check failed; then there is no
        // session to end.
        if (openbisFacade != null)
        {
            openbisFacade.logout();
        }
    }

    /**
     * Fills the caller's dataset in place. The dataset must carry an OpenBIS code as its ID, and
     * on success it receives path, size and properties from the fully fetched OpenBIS record.
     */
    @Override
    public void fetchDataset(Dataset dataset) throws ValidationErrorException
    {

        if (dataset.getId() == null || dataset.getId().isEmpty())
        {
            operationLogger
                    .error("{}: This dataset can not be fetched from storage because it does not have an ID.", dataset.getLoggingContext());

            throw new ValidationErrorException(
                    "This dataset can not be fetched from storage because it does not have an ID.");
        }

        Dataset openbisDataset = null;
        // Any failure of the lookup, such as no connection, an unknown code or a container
        // dataset, becomes a ValidationErrorException.
        try
        {
            openbisDataset = getDataset(dataset.getId());
        } catch (Exception e)
        {
            operationLogger.error("{}: The dataset could not be fetched from OpenBIS.", dataset.getLoggingContext(), e);
            throw new ValidationErrorException("The dataset with ID " + dataset.getId() + " could not be fetched from OpenBIS.", e);
        }

        // A missing type defaults to the workflow type, and the stored dataset must then have it.
        // For example, an untyped request for a dataset stored as hcs_bee_workflow_xml is accepted
        // and typed HCS_BEE_WORKFLOW_XML, while one stored as HCS_IMAGE is rejected.
        if (dataset.getType() == null)
        {
            if (openbisDataset.getType().equalsIgnoreCase(WORKFLOW_DATASET_TYPE))
            {
                dataset.setType(WORKFLOW_DATASET_TYPE);
            } else
            {
                operationLogger
                        .error("{}: The dataset has been found to be of type '{}' in storage, instead of the default type '{}'.",
                                dataset.getLoggingContext(), openbisDataset.getType(), WORKFLOW_DATASET_TYPE);
                throw new ValidationErrorException("The dataset has been found to be of type '" + openbisDataset.getType()
                        + "' in storage, instead of the default type '" + WORKFLOW_DATASET_TYPE + "'.");

            }

        } else if (!dataset.getType().equalsIgnoreCase(openbisDataset.getType()))
        {
            operationLogger.error("{}: The dataset has been found to be of type '{}' in storage, instead of type '{}'.",
                    dataset.getLoggingContext(), openbisDataset.getType(), dataset.getType());
            throw new ValidationErrorException("The dataset has been found to be of type '" + openbisDataset.getType()
                    + "' in storage, instead of type '" + dataset.getType() + "'.");
        }

        // Only path, size and properties are copied. The caller's ID and type are kept, so a type
        // that differs from OpenBIS only in letter case keeps the caller's spelling.
        dataset.setPath(openbisDataset.getPath());
        dataset.setSize(openbisDataset.getSize());
        dataset.addProperties(openbisDataset.getProperties());
    }

    /**
     * Returns a fully fetched Dataset. An unknown code raises IllegalArgumentException instead of
     * returning null, and createDataset rejects container datasets.
     */
    protected Dataset getDataset(String datasetId)
    {
        checkOpenbisFacade();
        if (openbisFacade == null)
        {
            operationLogger.error("An OpenBIS service façade could not be obtained"
                    + " by providing username, password and URL: the user could not be authenticated.");
            throw new RuntimeException("No connection to OpenBIS");
        }
        DataSet dssDataset = openbisFacade.getDataSet(datasetId);
        if (dssDataset == null)
        {
            throw new IllegalArgumentException("Dataset with id: " + datasetId + " doesn't exist");
        }

        return createDataset(dssDataset, true);
    }

    /**
     * Builds a new Dataset from an OpenBIS DataSet. With fullFetch it also resolves the local
     * path, the size, the container properties and the sample properties, which need file access
     * and extra server calls. Without it, only the record's own properties, link, ID, type and
     * experiment are set, as when listing derived datasets. The path is set before
     * setPropertiesFromContainerAndSize because the du fallback there measures that path.
     */
    private Dataset createDataset(DataSet dssDataset, boolean fullFetch)
    {
        if (fullFetch && dssDataset.isContainerDataSet())
        {
            operationLogger
                    .error("The data set with ID {} has not been fetched from OpenBIS because it is a container dataset. Please, use one of its contained datasets; only non-container datasets are allowed.",
                            dssDataset.getCode());
            throw new IllegalArgumentException("Dataset with id: " + dssDataset.getCode() + " is a container dataset");
        }

        DatasetConfig datasetConfig = new DatasetConfig();
        datasetConfig.setId(dssDataset.getCode());
        datasetConfig.setType(dssDataset.getDataSetTypeCode());
        Dataset dataset = new DatasetImpl(datasetConfig);
        dataset.addProperties(dssDataset.getProperties());
        dataset.addProperty(DatasetProperty.DATASET_LINK.getKey(), createLink(dssDataset.getCode()));
        if (fullFetch)
        {
            dataset.setPath(getDatasetPath(dssDataset));
            setPropertiesFromContainerAndSize(dssDataset, dataset);
            setPropertiesFromSample(dssDataset, dataset);
        }

        dataset.addProperty(DATASET_PROPERTY_ID, dataset.getId());
        dataset.addProperty(DATASET_PROPERTY_TYPE, dataset.getType());
        dataset.addProperty(DATASET_PROPERTY_EXPERIMENT_NAME, dssDataset.getExperimentIdentifier());
        // Read only after all properties are added, so a bee.dataset.equivalence property coming
        // from the container also counts. Sample properties cannot supply it because they carry
        // the sample. prefix.
        dataset.setProvenanceString(dataset.getProperty("bee.dataset.equivalence"));
        return dataset;
    }

    /**
     * openbisUrl is joined to the page path with no separator, so it has to end with a slash for
     * the link to reach the web client's page.
     */
    private String createLink(String code)
    {
        return openbisUrl + "index.html?viewMode=SIMPLE#entity=DATA_SET&permId=" + code;
    }

    /**
     * Copies the properties of the DataSet's own sample onto the dataset under the sample. prefix;
     * a dataset without a sample only logs a warning. It calls the facade directly and relies on
     * the caller having checked it first.
     */
    private void setPropertiesFromSample(DataSet dssDataset, Dataset dataset)
    {
        List<String> sampleId = new ArrayList<String>();
        String parentSample = dssDataset.getSampleIdentifierOrNull();

        if (parentSample == null)
        {
            operationLogger.warn("dataset " + dssDataset.getCode() + " doesn't have a parent sample");
            return;
        }

        sampleId.add(parentSample);

        // Requests only the single identifier, with only the PROPERTIES fetch option, and reads
        // the first sample returned.
        List<Sample> samples = openbisFacade.getSamples(sampleId, EnumSet.of(SampleFetchOption.PROPERTIES));
        Map<String, String> sampleProperties = samples.get(0).getProperties();

        for (String propertyName : sampleProperties.keySet())
        {
            dataset.addProperty(SAMPLE_PROPERTY_PREFIX + propertyName, sampleProperties.get(propertyName));
        }
    }

    /**
     * Finds the dataset's root, first as a local link under the store root and otherwise as the
     * DSS internal path. It then returns the last entry under that root that matches
     * storageDatasetTargetPath. A missing root and an empty match list both raise
     * RuntimeException.
     */
    private String getDatasetPath(DataSet dssDataset)
    {
        File datasetFile = dssDataset.tryLinkToContents(openbisDssStoreRoot);
        String datasetAbsolutePath = null;
        String datasetId = dssDataset.getCode();
        if (datasetFile != null)
        {
            datasetAbsolutePath = datasetFile.getAbsolutePath();
            operationLogger.debug(
                    "OpenBIS returned the following locally accessible root path to dataset ID {}: '{}'. "
                            + "Building the full path to this dataset.", datasetId, datasetAbsolutePath);

        } else
        {
            datasetAbsolutePath = dssDataset.getDataSetDss().tryGetInternalPathInDataStore();
            operationLogger.debug(
                    "OpenBIS returned the following DSS internal root path to dataset ID {}: '{}'. "
                            + "Building the full path to this dataset.", datasetId, datasetAbsolutePath);
        }

        if (datasetAbsolutePath == null)
        {
            operationLogger.error("Error while getting the OpenBIS (local or internal) absolute path to dataset ID {}.", datasetId);
            throw new RuntimeException("Error while getting the OpenBIS (local or internal) absolute path to dataset ID "
                    + datasetId);
        }

        String storagePath = null;
        try
        {
            List<Path> foundFiles = FileUtils.findFiles(datasetAbsolutePath, storageDatasetTargetPath, true);

            if (foundFiles.size() < 1)
            {
                operationLogger
                        .error("No files were found in dataset storage directory '{}' matching the config specified 'storage.dataset.target_path' regex '{}'.",
                                datasetAbsolutePath, storageDatasetTargetPath);
                throw new RuntimeException("No files were found in dataset storage directory of dataset " + datasetId);
            }
            // With matches returned as a then b, b becomes the dataset path; the order is the one
            // FileUtils.findFiles produces.
            storagePath = foundFiles.get(foundFiles.size() - 1).toString();
        } catch (IOException e)
        {
            operationLogger.error("Error while finding files in dataset storage directory '{}' matching regex '{}'.", datasetAbsolutePath,
                    storageDatasetTargetPath, e);
            // Wrapped as unchecked because neither getDataset nor fetchDataset's lookup declares
            // IOException; fetchDataset turns it into a ValidationErrorException.
            throw new RuntimeException(e);
        }
        return storagePath;
    }

    /**
     * Sets the sample name and the size, and for a contained dataset also adds the container's
     * properties and the container's sample properties. For example, a size property of 2048 sets
     * size 2048. A missing, unparsable or non-positive value falls back to du on the path that was
     * already set.
     */
    private void setPropertiesFromContainerAndSize(DataSet dssDataset, Dataset dataset)
    {
        String datasetSize = null;
        DataSet dssContainerDataset = dssDataset.getContainerOrNull();
        if (dssContainerDataset != null)
        {
            dataset.addProperties(dssContainerDataset.getProperties());
            datasetSize = dssContainerDataset.getProperties().get(datasetSizePropertyName);
            dataset.addProperty(DATASET_PROPERTY_SAMPLE_NAME, dssContainerDataset.getSampleIdentifierOrNull());
            setPropertiesFromSample(dssContainerDataset, dataset);
        } else
        {
            datasetSize = dssDataset.getProperties().get(datasetSizePropertyName);
            dataset.addProperty(DATASET_PROPERTY_SAMPLE_NAME, dssDataset.getSampleIdentifierOrNull());
        }

        if (datasetSize != null)
        {
            try
            {
                // An unparsable value such as 12x is only logged, so control falls through to the
                // du fallback below.
                dataset.setSize(Long.parseLong(datasetSize));
            } catch (NumberFormatException e)
            {
                operationLogger
                        .error("{}: The dataset size property set in OpenBIS has value '{}' and can not be parsed to a number. The dataset size will be set by using the 'du' command.",
                                dataset.getLoggingContext(), datasetSize, e);
            }
        }

        // A size that is still zero or negative at this point is measured with du; if du fails,
        // the whole fetch fails.
        if (dataset.getSize() <= 0)
        {
            try
            {
                dataset.setSize(FileUtils.getSizeWithDu(FileUtils.resolvePath(dataset.getPath())));
            } catch (Exception e)
            {
                operationLogger.error("{}: Error while getting the size of the dataset using the 'du' command.", dataset.getLoggingContext(),
                        dssDataset.getCode(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stores the given dataset by copying it, its metadata file and its workflow file into the OpenBIS dropbox.
     * 
     * @param dataset the dataset which should be stored.
     * @throws StorageException if the dataset could not be stored (e.g., if the storage is not available).
     */
    @Override
    public void storeDataset(Dataset dataset) throws StorageException
    {

        FileObject source = null;
        try
        {
            // A FileSystemException while resolving or checking the path, or a path that does not
            // exist, stops storing before anything is written to the dropbox.
            source = FileUtils.resolveDirectory(dataset.getPath(), false);

            if (!source.exists())
            {
                operationLogger
                        .error("{}: The source data directory or file '{}' could not be found: the dataset will not be moved to storage.",
                                dataset.getLoggingContext(), source);
                throw new StorageException("The source data directory or file '" + source + "' could not be found: the dataset '"
                        + dataset.getType() + "' from module '" + dataset.getModule().getName() + "' will not be moved to storage.");
            }
        } catch (FileSystemException e)
        {

            operationLogger
                    .error("{}: The source data directory '{}' for the dataset could not be found. The dataset will not be moved to storage.",
                            dataset.getPath(), dataset.getLoggingContext(), e);
            throw new StorageException("The source data directory '" + dataset.getPath() + "' for the dataset type '" + dataset.getType()
                    + "' from module '" + dataset.getModule().getName() + "' could not be found. The dataset will not be moved to storage.");
        }

        // Example: a dataset with dropbox HCS_IMAGE, module segm and process ID 42 is copied into
        // <dropboxRoot>/HCS_IMAGE/module_segm_process_id_42, and its marker becomes
        // <dropboxRoot>/HCS_IMAGE/.MARKER_is_finished_module_segm_process_id_42.
        String dropBoxName = getDropboxName(dataset);

        // Verify if the dropbox for the dataset has been created.
        Path datasetDropboxDirectory = dropboxRoot.resolve(dropBoxName);

        // Only the existence of the dropbox directory is checked; this step creates no directory.
        if (!Files.exists(datasetDropboxDirectory))
        {
            operationLogger.error("{}: The dropbox '{}' does not exist: the dataset will not be stored.", datasetDropboxDirectory,
                    dataset.getLoggingContext());
            throw new StorageException("The dropbox '" + datasetDropboxDirectory + "' does not exist: the dataset type '" + dataset.getName()
                    + "' from module '" + dataset.getModule().getName() + "' will not be stored.");
        }

        // The directory for this module run in the dropbox. It hosts the output data
        // set, the metadata file for this dataset and the workflow XML file of the
        // module that produces the data set.
        Path destination = datasetDropboxDirectory.resolve(getDatasetDropboxDirName(dataset));

        try
        {
            // Retries up to RSYNC_RETRY_COUNT times. A failure leaves the dropbox without a
            // marker, so a partial copy is never signalled as finished.
            FileUtils.rsyncCopy(source, FileUtils.resolveDirectory(destination.toString(), true), true, true, RSYNC_RETRY_COUNT);
        } catch (FileSystemException | RuntimeException e)
        {
            operationLogger.error("Rsync operation failed while moving dataset to storage: source: '{}', destination: '{}'.",
                    source.getName().getURI(), destination, e);
            throw new StorageException("Rsync operation failed while moving dataset to storage: source: '" + source + "', destination: '"
                    + destination + "'.", e);
        }

        // Create the metadata file in the same directory where the output data
        // set from the module run has been placed.
        if (!FileUtils.writePropertiesFile(destination.resolve(METADATA_FILENAME), metadataExtractor.getMetadata(dataset), null))
        {
            // writePropertiesFile reports failure by returning false rather than by throwing,
            // hence the explicit check.
            operationLogger.error("{}: The metadata file '{}' for the dataset could not be stored in the dropbox '{}'.",
                    METADATA_FILENAME, dataset.getLoggingContext(), destination);
            throw new StorageException("The metadata file '" + METADATA_FILENAME + "' for the dataset from module '"
                    + dataset.getModule().getName() + "' could not be stored " + "in the dropbox '" + destination + "'.");
        }

        // Create the workflow XML file in the same directory where the output data
        // set from the module run has been placed.
        String workflowFileName = dataset.getModule().getWorkflow().getName() + ".xml";
        try
        {
            // The XML is named after the workflow, e.g. a workflow named screen gives screen.xml,
            // and it is written beside the data and metadata in the per-run directory.
            dataset.getModule().getWorkflow().createWorkflowFile(destination.resolve(workflowFileName).toFile());
        } catch (WorkflowException e)
        {
            operationLogger.error(
                    "{}: The workflow description file '{}' for the dataset could not be created and stored in the dropbox '{}'.",
                    workflowFileName, dataset.getLoggingContext(), destination, e);
            throw new StorageException("The workflow description file '" + workflowFileName + "' for the dataset from module '"
                    + dataset.getModule().getName() + "' could not be created and stored in the dropbox '" + destination + "'.", e);
        }

        // Make the destination directory writable
        try
        {
            // Done before the marker, so the run directory already has its final permissions when
            // the marker announces it.
            FileUtils.setWritable(destination);
        } catch (IOException e)
        {
            operationLogger.error("{}: file permission cannot be set: '{}'", dataset.getLoggingContext(), destination, e);
            throw new StorageException("The file permission cannot be set: '" + destination, e);
        }

        // Create the marker file signaling that the dataset has completely been stored in the
        // dropbox. It is created only after the rsync copy and the other files are in place.
        try
        {
            // The marker goes into the dropbox directory, not into the run directory. An existing
            // marker only produces a warning, so storing the same module run again does not fail
            // at this step.
            createMarkerFile(dataset, datasetDropboxDirectory);
        } catch (IOException e)
        {
            operationLogger
                    .error("{}: The marker file could not be created, although all its data has been successfully moved to the openBIS dropbox. "
                            + "For the storage process to continue, manual intervention is needed.", dataset.getLoggingContext(), e);
            throw new StorageException("The marker file " + " for dataset type '" + dataset.getType() + "' from module '"
                    + dataset.getModule().getName() + "' could not be created, although all its data has been successfully moved to"
                    + " the openBIS dropbox. For the storage process to continue, manual intervention is needed.", e);
        }

        operationLogger.info("{}: Dataset moved to OpenBIS dropbox.", dataset.getLoggingContext());
        dataset.setInfo("Dataset type '" + dataset.getType() + "' from module '" + dataset.getModule().getName()
                + "' successfully moved to OpenBIS dropbox.");
    }

    /**
     * A dataset with no dropbox, or an empty one, goes to the dropbox named after its type; e.g.
     * type HCS_IMAGE with no dropbox gives HCS_IMAGE.
     */
    String getDropboxName(Dataset dataset)
    {
        if (dataset.getDropbox() != null && !dataset.getDropbox().isEmpty())
        {
            return dataset.getDropbox();
        } else
        {
            return dataset.getType();
        }

    }

    /**
     * Creates a marker file for the specified data set in the dropbox, signaling that all the data files within the
     * dropbox have appeared. If the marker file already exists, only a warning is logged.
     * 
     * @param dataset the data set being stored.
     * @param dropboxDirectory the directory of the dropbox into which the marker file is to be placed.
     * @throws IOException if creation of the marker file fails.
     */
    private void createMarkerFile(Dataset dataset, Path dropboxDirectory) throws IOException
    {
        Path markerFile = dropboxDirectory.resolve(getDropboxMarkerFileName(dataset));
        if (Files.exists(markerFile))
        {
            operationLogger.warn("{}: Marker file '{}' already exists. Please, verify that the storage process proceeds as expected.",
                    dataset.getLoggingContext(), markerFile);
        } else
        {
            // Files.createFile throws FileAlreadyExistsException, an IOException, if the marker
            // appears between the check and this call; storeDataset then reports a marker failure.
            Files.createFile(markerFile);
            FileUtils.setWritable(markerFile);
            operationLogger.debug("Marker file '{}' successfully created.", markerFile);
        }
    }

    /**
     * Gets the name of the marker file for the particular data set.
     * 
     * @param dataset the data set being stored.
     * @return the marker file name, built from the marker prefix and the dataset dropbox directory name.
     */
    public String getDropboxMarkerFileName(Dataset dataset)
    {
        return MARKER_FILENAME_PREFIX + getDatasetDropboxDirName(dataset);
    }

    /**
     * Gets the name of the dataset directory in the OpenBIS dropbox which will be used to contain the output data set
     * files (directory or file), its metadata file and the associated workflow XML file.
     * 
     * @param dataset the output dataset being stored.
     * @return the data set directory name. It is specific to the module name and the workflow process ID.
     */
    public String getDatasetDropboxDirName(Dataset dataset)
    {
        // Module name and process ID go into the name unchanged, so the same module name and
        // process ID always map to the same directory and the same marker.
        return "module_" + dataset.getModule().getName() + "_process_id_" + dataset.getModule().getWorkflow().getProcessId();
    }

    /**
     * Gets the name of the storage report file for the particular dataset.
     * 
     * @param datasetId the id (code) of the output dataset for which the storage report is given.
     * @return the storage report file name.
     */
    public String getStorageReportFileName(String datasetId)
    {
        // For example, code ABC gives dataset_process_id_ABC.properties.
        return DATASET_ID_PREFIX + datasetId + STORAGE_REPORT_EXTENSION;
    }

    /**
     * Lists the datasets that OpenBIS attaches to the same sample as the given dataset, with each
     * container expanded into itself plus one entry per contained dataset. Entries are built
     * without a full fetch, so they carry no path, size or sample properties. Unlike fetchDataset,
     * a missing ID raises IllegalArgumentException.
     */
    @Override
    public List<Dataset> getDerivedDatasets(Dataset dataset)
    {
        if (dataset.getId() == null || dataset.getId().isEmpty())
        {
            operationLogger
                    .error("{}: This dataset can not be fetched from storage because it does not have an ID.", dataset.getLoggingContext());

            throw new IllegalArgumentException(
                    "This dataset can not be fetched from storage because it does not have an ID.");
        }

        // After this call the facade may be null, when no connection could be made.
        checkOpenbisFacade();
        if (openbisFacade == null)
        {
            operationLogger.error("{}: An OpenBIS service façade could not be obtained.", dataset.getLoggingContext());
            throw new RuntimeException("No connection to OpenBIS");
        }
        DataSet parent = openbisFacade.getDataSet(dataset.getId());

        if (parent == null)
        {
            operationLogger.error("{}: Parent is null.", dataset.getLoggingContext());
            throw new IllegalArgumentException("Parent of " + dataset.getId() + " is null.");
        }

        String sampleId = null;

        // The sample is taken from the container when the dataset sits in one, and from the
        // dataset itself otherwise. For example, a dataset whose container belongs to sample S
        // lists all datasets of S.
        if (parent.isContainerDataSet())
        {
            sampleId = parent.getSampleIdentifierOrNull();
        } else
        {
            DataSet container = parent.getContainerOrNull();
            if (container != null)
            {
                sampleId = container.getSampleIdentifierOrNull();
            } else
            {
                sampleId = parent.getSampleIdentifierOrNull();
            }
        }

        if (sampleId == null)
        {
            operationLogger.error("{}: Children cannot be fetched because dataset doesn't have a sample associated with it.",
                    dataset.getLoggingContext());
            throw new IllegalArgumentException("Children cannot be fetched because dataset " + dataset.getId()
                    + " doesn't have a sample associated with it.");
        }

        // A single call for the one sample identifier. Containers in the result are expanded, and
        // every other dataset is converted on its own.
        List<DataSet> children = openbisFacade.listDataSetsForSamples(Arrays.asList(sampleId));
        List<Dataset> datasets = new ArrayList<Dataset>();

        for (DataSet obDataset : children)
        {
            if (obDataset.isContainerDataSet())
            {
                addDatasetsFromContainer(obDataset, datasets);
            } else
            {
                datasets.add(createDataset(obDataset, false));
            }
        }

        return datasets;
    }

    /**
     * Adds the container, then one entry per contained dataset. Each contained entry is first
     * built from the container's record, so it carries the container's properties, link and
     * experiment. It then takes the contained dataset's type and code, gets DATASET_ID and
     * DATASET_TYPE set again to match, and records the container's code under CONTAINER_ID.
     */
    private void addDatasetsFromContainer(DataSet dataset, List<Dataset> datasets)
    {
        datasets.add(createDataset(dataset, false));
        List<DataSet> containedDatasets = dataset.getContainedDataSets();

        for (DataSet d : containedDatasets)
        {
            Dataset beeDataset = createDataset(dataset, false);
            beeDataset.setType(d.getDataSetTypeCode());
            beeDataset.setId(d.getCode());
            beeDataset.addProperty(DATASET_PROPERTY_ID, beeDataset.getId());
            beeDataset.addProperty(DATASET_PROPERTY_TYPE, beeDataset.getType());
            beeDataset.addProperty(DATASET_PROPERTY_CONTAINER_ID, dataset.getCode());
            datasets.add(beeDataset);
        }
    }
}
