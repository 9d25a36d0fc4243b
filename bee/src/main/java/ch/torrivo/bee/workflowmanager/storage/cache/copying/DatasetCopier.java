/*
 * Picks a copy strategy for each dataset and hands the whole copy to it, creating a fresh copier
 * on every call. The openBIS API flag wins over everything; otherwise a source that resolves to an
 * HDF5 container goes to the HDF5 copier, and anything else is rsynced.
 */
package ch.torrivo.bee.workflowmanager.storage.cache.copying;

import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.vfs2.FileObject;

public class DatasetCopier implements FileCopier {

    private boolean useOpenBisApiForTransfer;
    private final String hdf5Extension;
    private final String datasetTargetPath;

    public DatasetCopier(boolean useOpenBisApiForTransfer, String hdf5Extension, String datasetTargetPath) {
        this.useOpenBisApiForTransfer = useOpenBisApiForTransfer;
        this.hdf5Extension = hdf5Extension;
        this.datasetTargetPath = datasetTargetPath;
    }

    @Override
    public void copyFilesToCache(Dataset dataset, FileObject cacheDir, Properties properties) throws IOException {
        FileCopier copier;
        // The flag is checked before the source path is resolved, so with it set the dataset's
        // local path is never inspected.
        if (useOpenBisApiForTransfer) {
            copier = new OpenbisCopier(datasetTargetPath);
        } else if (FileUtils.isHDF5Container(FileUtils.resolvePath(dataset.getPath()))) {
            copier = new Hdf5Copier(hdf5Extension);
        } else {
            copier = new RsyncCopier();
        }
        copier.copyFilesToCache(dataset, cacheDir, properties);

    }

}
