package ch.torrivo.bee.workflowmanager.storage.cache.copying;

import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.storage.OpenbisStorageProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileObject;

/**
 * Fetches dataset files one by one through the openBIS DSS API into a folder named by the storage
 * UID.
 */
public class OpenbisCopier implements FileCopier {

    private final String datasetTargetPath;

    public OpenbisCopier(String datasetTargetPath) {
        this.datasetTargetPath = datasetTargetPath;
    }

    @Override
    public void copyFilesToCache(Dataset dataset, FileObject cacheDir, Properties properties) throws IOException {
        // via openbis api
        OpenbisStorageProvider openbis = new OpenbisStorageProvider();
        String id = dataset.getId();
        String[] datasetFileNames = openbis.listDssDatasetFiles(id);
        FileObject destinationDir = cacheDir.resolveFile(dataset.getStorageUid());
        destinationDir.createFolder();
        // The target-path prefix is taken from the first listed file only and then stripped from
        // every file. This assumes every file shares that prefix; an empty listing has none.
        String targetPath = datasetFileNames.length > 0 ? getTargetPath(datasetFileNames[0]) : null;
        for (String fn : filterFileNames(datasetFileNames, dataset.getFileFilterRegexes())) {
            InputStream dssFileStream = openbis.getDssFileStream(id, fn);
            // cut the leading part of the path up to the dataset target path
            String targetFileName = fn;
            if (targetPath != null) {
                targetFileName = amendDestinationPath(targetFileName, targetPath);
            }
            FileUtils.writeStream(targetFileName, destinationDir, dssFileStream);
        }
        FileUtils.writePropertiesFile(destinationDir.resolveFile(DATASET_PROPERTIES_FILE_NAME), properties, null);

    }

    /**
     * With no regexes every file is kept. Otherwise a file is kept if it fully matches any
     * pattern, and it is added only once.
     */
    private List<String> filterFileNames(String[] datasetFileNames, List<String> fileFilterRegexes) {
        if (fileFilterRegexes.size() == 0) {
            return Arrays.asList(datasetFileNames);
        }
        List<Pattern> pats = new ArrayList<Pattern>();
        for (String p : fileFilterRegexes) {
            pats.add(Pattern.compile(p));
        }
        List<String> result = new ArrayList<String>();
        for (String f : datasetFileNames) {
            for (Pattern p : pats) {
                if (p.matcher(f).matches()) {
                    result.add(f);
                    break;
                }
            }
        }
        return result;

    }

    private String amendDestinationPath(String targetFileName, String targetPath) {
        // The target path is removed as literal text where it leads the name; a remaining leading
        // separator is dropped to keep the name relative.
        String amendedPath = targetFileName.replaceFirst("^" + Pattern.quote(targetPath), "");
        if (amendedPath.startsWith(File.separator)) {
            amendedPath = amendedPath.substring(1);
        }
        return amendedPath;
    }

    /**
     * Returns the longest leading part of the given file path that matches the dataset target path
     * pattern, or null if none matches.
     */
    private String getTargetPath(String filePath) {
        Path path = Paths.get(filePath);
        // Walks from the full path up through its parents, so the longest matching prefix is found
        // first.
        for (; path != null; path = path.getParent()) {
            if (path.toString().matches(datasetTargetPath)) {
                return path.toString();
            }
        }
        return null;
    }
}
