/*
 * Common contract for copying one dataset into a cache directory along with its properties, plus
 * the file name those properties are written under.
 */
package ch.torrivo.bee.workflowmanager.storage.cache.copying;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.vfs2.FileObject;

public interface FileCopier {
    public static final String DATASET_PROPERTIES_FILE_NAME = "bee_storage_provider.properties";

    public void copyFilesToCache(Dataset dataset, FileObject cacheDir, Properties properties) throws IOException;
}
