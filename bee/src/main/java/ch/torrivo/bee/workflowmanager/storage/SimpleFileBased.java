/*
 * Keeps datasets as plain folders under one root directory, with one subfolder per dataset type.
 * fetchDataset finds an existing dataset at root/type/id, then fills in its type (if missing), its
 * path and its size, and turns any absence or file-system error into ValidationErrorException.
 * storeDataset copies a module's output from the dataset's path into
 * root/type/processId/moduleName and wraps every failure in StorageException. stop does nothing
 * and getDerivedDatasets always returns an empty list.
 */
package ch.torrivo.bee.workflowmanager.storage;

import ch.torrivo.bee.exceptions.StorageException;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * Very basic version of a storage provider.
 * Only works on a plain folder and is not co-ordinated by OpenBIS.
 */
public class SimpleFileBased implements StorageProvider {
	
	private final static Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, SimpleFileBased.class);
	
	/**
	 * Type given to a fetched dataset that has none; it names the type subfolder under the root
	 * that is searched.
	 */
	protected final static String WORKFLOW_DATASET_TYPE = "HCS_BEE_WORKFLOW_XML"; 
	
	private final FileObject storeFolder;
	
	public SimpleFileBased(FileObject storeFolder) {
		this.storeFolder = storeFolder;
	}

	
	@Override
	public void fetchDataset(Dataset dataset) throws ValidationErrorException {
		operationLogger.debug("{}: Fetching dataset.", dataset.getLoggingContext());
		// The default is written into the caller's dataset before any check, so the type stays set
		// even when the fetch then fails.
		if (dataset.getType()==null) {
			dataset.setType(WORKFLOW_DATASET_TYPE);
		}
		try {
			// Both the type folder and the id folder below it must exist, or the fetch fails
			// before path or size are set.
			if (!storeFolder.resolveFile(dataset.getType()).exists() || 
				!storeFolder.resolveFile(dataset.getType()).resolveFile(dataset.getId()).exists()) {
				operationLogger.error("Failed to fetch dataset: "+dataset);
				throw new ValidationErrorException(dataset.getLoggingContext()+": Failed to fetch dataset.");
			} else {
				// For example, root/T/42/original.h5 becomes the path when that file exists;
				// otherwise the folder root/T/42 itself is used.
				if (storeFolder.resolveFile(dataset.getType()).resolveFile(dataset.getId()).resolveFile("original.h5").exists()){
					dataset.setPath(storeFolder.resolveFile(dataset.getType()).resolveFile(dataset.getId()).resolveFile("original.h5").getName().getPath());
				} else {
					dataset.setPath(storeFolder.resolveFile(dataset.getType()).resolveFile(dataset.getId()).getName().getPath());
				}
				
				try {
					// Any failure of the du-based size lookup, not only a file-system error,
					// becomes a ValidationErrorException.
					dataset.setSize(FileUtils.getSizeWithDu(FileUtils.resolvePath(dataset.getPath())));
				} catch (Exception e) {
					operationLogger.error("{}: Error while getting the size of the dataset using the command 'du'.", dataset.getLoggingContext(), e);
					throw new ValidationErrorException(dataset.getLoggingContext()+": Error while getting the size of the dataset using the command 'du'.",e);
				}
				operationLogger.debug("{}: Dataset with path fetched succesfully: "+dataset.getPath(), dataset.getLoggingContext());
			}
		} catch (FileSystemException e) {
			operationLogger.error("Failed to fetch dataset: "+dataset,e);
			throw new ValidationErrorException(dataset.getLoggingContext()+": Failed to fetch dataset.",e);
		}
	}



	@Override
	public void storeDataset(Dataset dataset) throws StorageException {
		operationLogger.debug("Storing dataset: "+dataset);
		try {
			// The destination is keyed by process id and module name rather than dataset id, so it
			// is not the folder that fetchDataset reads.
			FileObject destDir = this.storeFolder.resolveFile(dataset.getType()).resolveFile(dataset.getModule().getWorkflow().getProcessId()).resolveFile(dataset.getModule().getName());
			destDir.createFolder();
			FileUtils.rsyncCopy(FileUtils.resolveDirectory(dataset.getPath(),false), destDir,true,false);
			operationLogger.debug("{}: Dataset stored succesfully: ", dataset.getLoggingContext());
		} catch (Exception e) {
			operationLogger.error("{}: Failed to store dataset.", dataset.getLoggingContext(), e);
			throw new StorageException(dataset.getLoggingContext()+": Failed to store dataset.",e);
		}
	}

	@Override
	public void stop() {
		// does nothing
	}


	@Override
	public List<Dataset> getDerivedDatasets(Dataset dataset) {
		return Collections.emptyList();
	}

}
