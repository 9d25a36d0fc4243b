/*
 * Copies an HDF5 container into the cache under the storage UID plus the configured extension,
 * staging it through a randomly named scratch folder that is deleted afterwards. File filter
 * regexes are rejected up front because the container is copied as one unit.
 */
package ch.torrivo.bee.workflowmanager.storage.cache.copying;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;

public class Hdf5Copier implements FileCopier {
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            Hdf5Copier.class);
    private final String defaultHdf5Extension;

    public Hdf5Copier(String defaultHdf5Extension) {
        this.defaultHdf5Extension = defaultHdf5Extension;
    }

    @Override
    public void copyFilesToCache(Dataset dataset, FileObject cacheDir, Properties properties) throws IOException {
        if (dataset.getFileFilterRegexes().size() > 0) {
            throw new IllegalArgumentException(
                    "File matching Regex expressions are specified but cannot be used with Hdf5. Aborting copy.");
        }

        FileObject datasetDir = cacheDir.resolveFile(dataset.getStorageUid() + defaultHdf5Extension);

        operationLogger.debug("{}: About to copy the dataset into the cache.",
                dataset.getLoggingContext());

        // The scratch folder name is a random integer from 0 to 999999, created directly under the
        // cache directory.
        FileObject rsyncDest = cacheDir.resolveFile(((int) (Math.random() * 1000000)) + "");
        rsyncDest.createFolder();
        FileUtils.rsyncCopy(FileUtils.resolvePath(dataset.getPath()), rsyncDest, false);
        FileUtils.writePropertiesFile(rsyncDest.resolveFile(DATASET_PROPERTIES_FILE_NAME), properties, null);
        // Moves the copied item, found by the source's base name, out of the scratch folder; for
        // example source run.h5, UID abc and extension .h5 turn scratch folder 482913/run.h5 into
        // abc.h5 in the cache.
        FileUtils.patchedVFSMoveTo(rsyncDest.resolveFile(FileUtils.resolvePath(dataset.getPath()).getName().getBaseName()),
                datasetDir);
        FileUtils.deleteAll(rsyncDest);

    }

}
