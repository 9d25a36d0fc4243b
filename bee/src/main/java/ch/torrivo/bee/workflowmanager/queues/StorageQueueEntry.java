package ch.torrivo.bee.workflowmanager.queues;

import ch.torrivo.bee.exceptions.StorageException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.SSHService;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetState;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.storage.StorageProvider;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * <p>
 * A queue entry used to handle the staging out of module results to storage
 * asynchronously.
 * </p>
 * <p>
 * The files of each dataset to store are symlinked from the module's work
 * directory into a temporary directory with one subdirectory per dataset
 * type. The dataset path is then set to that subdirectory while the storage
 * provider stores it.
 * </p>
 * 
 */
public class StorageQueueEntry implements PriorityExecutor.Important
{
	/**
	 * Lower values run first, so with the default 0 a storage entry is taken before entries with a
	 * larger priority, such as staging entries of modules with a later creation time.
	 */
	static final long DEFAULT_PRIORITY = 0;
	
	// directory in module work directory to place all auxiliary files
	static final String INTERMEDIATE_DIR_NAME = "intermediate";
	
	// prefix for files containing the dataset type to be stored
	static final String MARKER_DATASET_TYPE_PREFIX = ".MARKER_dataset_type_";
	
	// script used to create necessary symlinks
	static final String CREATE_SYMLINKS_SCRIPT_NAME = "createStorageLinks.sh";
	
	// temporary directory used in module work directory
	static final String TMP_DIRECTORY_NAME = "tmp";
	
	private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, StorageQueueEntry.class);
	
	private final StorageProvider storageProvider;
	
	private final Module module;
	
	/**
	 * <p>Creates an entry for the queue processing asynchronous storage of a module's
	 * output.</p>
	 * @param module
	 * @param storageProvider
	 */
	public StorageQueueEntry(Module module, StorageProvider storageProvider) {
		this.module = module;
		this.storageProvider = storageProvider;
	}

	/**
	 * <p>Stages out module output using storage provider. If a dataset has no
	 * files to store, it is set to the warning state without staging out any
	 * files.</p>
	 */
	@Override
	public void run()
	{
	    // keep track of dataset name and their dataset type 
	    // to set path to retrieve files from
	    HashMap<Dataset, String> storageDirectories
	    	= new HashMap<Dataset, String>();
	    
	    // create symlinks to module work directory results stored in
	    //   a tmp directory using the type of their corresponding dataset
	    for(Dataset dataset : module.getOutputDatasets())
	    {
	        if(!dataset.toStore()) {
	        	// skip datasets that are not to be stored
	        	continue;
	        }

	    	dataset.setState(DatasetState.STORAGE_RUNNING);
	        
	    	// get the files to store from the dataset
	    	List<FileObject> files;
	        try {
	        	files = dataset.getFiles();
	        } catch(FileSystemException e) {
	            log.error("{}: Error occurred while getting the file objects to store.", dataset.getLoggingContext(), e);
	            dataset.setState(DatasetState.STORAGE_FAILED);
	            continue;
	        }
	        
	        // we expect to stage out at least one file per dataset
	        if (files.size() <= 0) {
	        	log.warn("{}: There are no files select for storage in the dataset module's directory. Nothing will be stored from directory '{}'.", dataset.getLoggingContext(), dataset.getPath());
	        	dataset.setState(DatasetState.STORAGE_WARNING);
	        	continue;
	        }
	        
	        // create temporary subdirectory using the dataset type
	        FileObject tmpDatasetSubdir;
	        try {
	        	// Datasets with the same type share one subdirectory under tmp.
	        	tmpDatasetSubdir = module.getWorkDir().resolveFile(TMP_DIRECTORY_NAME).resolveFile(dataset.getType());
	        	// Creating the marker file also creates the tmp directory and its type
	        	// subdirectory; the existence check on tmp below relies on that.
	        	FileObject datasetTypeMarker = tmpDatasetSubdir.resolveFile(MARKER_DATASET_TYPE_PREFIX + dataset.getType());
	        	datasetTypeMarker.createFile();
	        } catch(FileSystemException e) {
	        	log.error("{}: The temporary dataset subdirectory in the module's work directory '{}' could not be resovlved, or the dataset type marker file in it could not be created.", dataset.getLoggingContext(), module.getWorkDir().getName().getURI(), e);
	            dataset.setState(DatasetState.STORAGE_FAILED);
	            // break, not continue: the remaining datasets are left unprocessed and are not set
	            // to STORAGE_RUNNING.
	            break;
	        }
	        
	    	// Each pair is a source path and a link path. Example: file "/w/out/a.txt" of type
	    	// "peaks" links to "<workdir>/tmp/peaks/a.txt".
	    	String[][] symlinkPairs = new String[files.size()][2];
	        for (int i = 0; i < files.size(); i ++) {
	        	symlinkPairs[i][0] = files.get(i).getName().getPath();
	        	symlinkPairs[i][1] = tmpDatasetSubdir.getName().getPath() + "/" + files.get(i).getName().getBaseName();
	        }
	        try {
	        	// create a temporary directory with all result files to store using symlinks
	        	FileObject intermediateDir = dataset.getModule().getWorkDir().resolveFile(INTERMEDIATE_DIR_NAME);
	        	FileUtils.createSymlinksScript(CREATE_SYMLINKS_SCRIPT_NAME, intermediateDir, symlinkPairs);
	        	SSHService.CommandExecutionResult commandExecutionResult = FileUtils.runScript(intermediateDir.resolveFile(CREATE_SYMLINKS_SCRIPT_NAME));
	        	// A non-zero exit code of the script counts as failure even without an exception.
	        	if(commandExecutionResult.getExitCode() != 0) {
	        		log.error("{}: Error while running stage results symlinks script '{}' in intermediate directory '{}' with script stderr message '{}'.", dataset.getLoggingContext(), CREATE_SYMLINKS_SCRIPT_NAME, intermediateDir.getName().getPath(), commandExecutionResult.getStdErr());
	        		dataset.setState(DatasetState.STORAGE_FAILED);
	        		break;
	        	}
	        } catch(Exception e) {
	        	log.error("{}: Error while creating or running stage results symlinks script '{}'.", dataset.getLoggingContext(), CREATE_SYMLINKS_SCRIPT_NAME, e);
	        	dataset.setState(DatasetState.STORAGE_FAILED);
	        	break;
	        }
	        // Recorded once its files are linked, so a dataset without files or with a failed
	        // marker or script does not reach the storage loop below.
	        storageDirectories.put(dataset, dataset.getType());
	    }
	    
	    FileObject tmpDirectory;
	    try {
	    	// treat the case where no result files will be stored
	    	tmpDirectory = module.getWorkDir().resolveFile(TMP_DIRECTORY_NAME);
	    	// tmp is absent when no dataset got as far as creating its marker, so nothing is
	    	// stored.
	    	if(!tmpDirectory.exists()) {
	    		log.info("{}: There are no result files to store.", module.getLoggingContext());
	    		return;
	    	} else {
	    		log.info("{}: The files to store have been selected and symlinked in the module's tmp directory '{}'.", module.getLoggingContext(), tmpDirectory.getName().getURI());
	    	}
	    } catch(FileSystemException e) {
	    	log.error("{}: Error while checking if a tmp directory containing symlinks to its results to store has been created.", module.getLoggingContext(), e);
            // Only datasets still in STORAGE_RUNNING are moved to the failed state; final states
            // are kept.
            resetStorageRunningStates(DatasetState.STORAGE_FAILED);
            return;
	    }
	    
	    for(Dataset dataset : storageDirectories.keySet()) {
	    	// The original path is kept so it can be restored after storage.
	    	String clusterDatasetPath = dataset.getPath();
	    	
	    	try {
		    	// for each dataset, set the path to its temporary subdirectory which contains all its files fo store
		    	dataset.setPath(tmpDirectory.resolveFile(storageDirectories.get(dataset)).getName().getURI());
	    	} catch(FileSystemException e) {
	    		log.error("{}: The directory containing the files to store could not to be resolved.", dataset.getLoggingContext(), e);
	    		dataset.setState(DatasetState.STORAGE_FAILED);
	    		continue;
	    	}
	    	
	    	// stage out the symlinks using the storage provider with newly updated path
	    	try {
	    		storageProvider.storeDataset(dataset);
	    		// The original path is restored only after successful storage; on failure the
	    		// dataset keeps the tmp path.
	    		dataset.setPath(clusterDatasetPath);
	    		dataset.setState(DatasetState.STORAGE_SUCCESSFUL);
	    	} catch(StorageException e) {
	            log.error("Storage failed:", e);
	            dataset.setInfo(e.getMessage());
	            dataset.setState(DatasetState.STORAGE_FAILED);
	    	}
	    }
	}
	
	/**
	 * Moves every output dataset still in STORAGE_RUNNING to the given state.
	 */
	private void resetStorageRunningStates(DatasetState s) {
		for (Dataset dataset : module.getOutputDatasets()) {
			if (dataset.getState() == DatasetState.STORAGE_RUNNING)
				dataset.setState(s);
		}
	}
	
	@Override
	public long getPriority()
	{
	    return DEFAULT_PRIORITY;
	}
}
