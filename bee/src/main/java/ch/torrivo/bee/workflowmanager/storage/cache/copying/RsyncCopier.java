/*
 * Rsyncs a dataset's local directory into a cache subfolder named by its storage UID and writes
 * the properties file beside the data. Without filter regexes the whole directory is synced; with
 * them, each regex selects files from the source tree, their paths are made relative to the
 * source, and only that list is synced.
 */
package ch.torrivo.bee.workflowmanager.storage.cache.copying;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

public class RsyncCopier implements FileCopier {
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            RsyncCopier.class);

    @Override
    public void copyFilesToCache(Dataset dataset, FileObject cacheDir, Properties properties) throws IOException {
        copyAll(dataset, cacheDir, properties);
    }

    /**
     * The destination folder is created before any copy, and the properties file is written only
     * after rsync returns.
     */
    public void copyAll(Dataset dataset, FileObject cacheDir, Properties properties) throws FileSystemException,
            IOException {
        FileObject destinationDir = cacheDir.resolveFile(dataset.getStorageUid());
        destinationDir.createFolder();
        FileObject sourceDir = FileUtils.resolvePath(dataset.getPath());

        operationLogger.debug("{}: About to copy the dataset into the cache.",
                dataset.getLoggingContext());

        if (dataset.getFileFilterRegexes() == null || dataset.getFileFilterRegexes().size() == 0) {
            FileUtils.rsyncCopy(sourceDir, destinationDir, true);

        } else {
            // using filter regular expressions
            ArrayList<String> fileList = new ArrayList<String>();
            // A file matched by several regexes is added once per match, since the list is never
            // deduplicated; a null result from a regex adds nothing.
            for (String regex : dataset.getFileFilterRegexes()) {
                FileObject[] matchingFiles = FileUtils.getFilesFromDirectoryMatchingRegex(regex, sourceDir, true);
                if (matchingFiles != null) {
                    fileList.addAll(convertFileObjectsToRelativePath(sourceDir, matchingFiles));
                }
            }
            FileUtils.rsyncCopy(sourceDir, destinationDir, fileList);
        }
        FileUtils.writePropertiesFile(destinationDir.resolveFile(DATASET_PROPERTIES_FILE_NAME), properties, null);

    }

    // converts FileObject array to relative pathstring without leading "/"
    private List<String> convertFileObjectsToRelativePath(FileObject parentDir, FileObject[] files)
            throws FileSystemException {
        ArrayList<String> list = new ArrayList<String>();
        for (FileObject f : files) {
            // Relative names address files against the source root; for example parent /data/ds
            // and file /data/ds/sub/a.tif give sub/a.tif.
            list.add(parentDir.getName().getRelativeName(f.getName()));
        }

        return list;
    }

}
