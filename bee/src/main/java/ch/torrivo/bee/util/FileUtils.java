package ch.torrivo.bee.util;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.Retryable;
import ch.torrivo.cisd.common.exceptions.Status;
import ch.torrivo.cisd.common.exceptions.StatusFlag;
import ch.torrivo.cisd.common.filesystem.rsync.RsyncCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.CacheStrategy;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.cache.NullFilesCache;
import org.apache.commons.vfs2.impl.DecoratedFileObject;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.URLFileName;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.grep4j.core.Grep4j;
import org.grep4j.core.fluent.Dictionary;
import org.grep4j.core.model.Profile;
import org.grep4j.core.model.ProfileBuilder;
import org.grep4j.core.result.GrepResults;
import org.slf4j.Logger;

/**
 * Utility class that contains methods for commonly required operations on files.
 */
@SuppressWarnings("restriction")
public class FileUtils
{
    static public class Finder extends SimpleFileVisitor<Path>
    {
        public enum Syntax {
            REGEX, GLOB;
        }

        private final PathMatcher matcher;

        private final boolean useAbsolutePath;

        private List<Path> matches;

        /**
         * The syntax name in lower case forms the matcher prefix, for example "regex:" or "glob:".
         */
        Finder(Syntax syntax, String pattern, boolean useAbsolutePath)
        {
            this.useAbsolutePath = useAbsolutePath;
            matcher =
                    FileSystems.getDefault()
                            .getPathMatcher(syntax.name().toLowerCase() + ":" + pattern);
            matches = new ArrayList<>();

            operationLogger.debug("Finder successfully constructed with syntax '{}', pattern '{}' and useAbsolutePath '{}'.", syntax.name(), pattern,
                    useAbsolutePath);
        }

        // Compares the pattern against
        // the file or directory name (or its absolute path).
        void find(Path file)
        {
            Path path;
            // By default only the file name is matched. With useAbsolutePath set, the pattern must
            // match the whole absolute path, and that path is what is recorded.
            if (useAbsolutePath)
            {
                path = file.toAbsolutePath();
            } else
            {
                path = file.getFileName();
            }
            // getFileName() is null for a root path, so roots never match.
            if (path != null && matcher.matches(path))
            {
                operationLogger.debug("Match found: {}.", path);
                matches.add(path);
            }
        }

        List<Path> getMatches()
        {
            return matches;
        }

        // Invoke the pattern matching
        // method on each file.
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
        {
            find(file);
            return FileVisitResult.CONTINUE;
        }

        // Invoke the pattern matching
        // method on each directory.
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
        {
            find(dir);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc)
        {
            operationLogger.warn("Error while accessing the file '{}'.", file.toAbsolutePath(), exc);
            return FileVisitResult.CONTINUE;
        }
    }

    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, FileUtils.class);

    private static final String FILE_URI_SCHEME = "file";

    private static final int RSYNC_RETRIES_COUNT = 5;

    private static final String HDF5_DIR_SCRIPT = "dir5.sh";

    private static final FileSystemOptions fsOptions = new FileSystemOptions();

    private static final String DEFAULT_PRIVATE_KEY_LOCATION;

    private static final StandardFileSystemManager fsManager = new StandardFileSystemManager();

    /**
     * Keyed by the file system root name, so one host and user map to one SSH service.
     */
    private static Map<FileName, SSHService> sshServiceCache;

    private static String dirh5ExecutablePath;

    private static File rsyncExecutablePath;

    private static Pattern hdf5Extension;

    static
    {
        // Initialize and configure File System Manager
        try
        {
            // No file cache and ON_CALL refresh make each call read current state, so changes from
            // external commands show up.
            fsManager.setFilesCache(new NullFilesCache());
            fsManager.setCacheStrategy(CacheStrategy.ON_CALL);
            fsManager.init();
        } catch (FileSystemException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Initialising the ssh connection configuration parameters
        SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fsOptions, false);

        // sshServiceCache entries have the fs file name as the key
        // This is required to avoid having more sshServices than required
        String userHomeDir = System.getProperty("user.home");
        DEFAULT_PRIVATE_KEY_LOCATION = userHomeDir + File.separator + ".ssh" + File.separator + "id_rsa";
        sshServiceCache = new HashMap<FileName, SSHService>();

        // Default values of properties
        dirh5ExecutablePath = "dir5";
        rsyncExecutablePath = new File("/usr/bin/rsync");
        // The default pattern matches the extension at the end of a path segment. See isHDF5Container.
        hdf5Extension = Pattern.compile("\\.h5$|\\.h5ar$");
    }

    /**
     * Set the configuration specified by the configuration file. The set of configuration parameters depends on the cluster service being used. Therefore, this method is
     * used with care.
     * 
     * @param dirh5ExecutablePath the dir5 executable used to list the content of hdf5 containers
     * @param rsyncExecutablePath location of the rsync executable
     * @param hdf5Extension pattern recognising hdf5 containers
     */
    public static void setConfig(final String dirh5ExecutablePath, final File rsyncExecutablePath,
            final Pattern hdf5Extension)
    {
        FileUtils.dirh5ExecutablePath = dirh5ExecutablePath;
        FileUtils.rsyncExecutablePath = rsyncExecutablePath;
        FileUtils.hdf5Extension = hdf5Extension;
    }

    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex, FileObject searchDir, boolean isCaseSensitive) throws FileSystemException
    {
        return getFilesFromDirectoryMatchingRegex(regex, searchDir, isCaseSensitive, true);
    }

    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex, FileObject searchDir, boolean isCaseSensitive, boolean validateSearchDir)
            throws FileSystemException
    {
        // Depth 0 searches direct children only.
        return getFilesFromDirectoryMatchingRegex(regex, searchDir, isCaseSensitive, validateSearchDir, 0);

    }

    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex, FileObject searchDir, boolean isCaseSensitive, boolean validateSearchDir,
            int searchDepth) throws FileSystemException
    {
        if (validateSearchDir)
        {
            validateDirectory(searchDir);
        }

        return searchDir.findFiles(new RegexFileSelector(regex, isCaseSensitive, searchDepth));
    }

    public static List<Path> findFiles(String startingDir, String regexPattern, boolean useAbsolutePath) throws IOException
    {
        return findFiles(startingDir, Finder.Syntax.REGEX, regexPattern, useAbsolutePath);
    }

    public static List<Path> findFiles(String startingDir, Finder.Syntax syntax, String pattern, boolean useAbsolutePath) throws IOException
    {
        Finder finder = new Finder(syntax, pattern, useAbsolutePath);
        Files.walkFileTree(Paths.get(startingDir), finder);
        return finder.getMatches();
    }

    public static List<Path> findFiles(String startingDir, String regexPattern, int maxDepth, boolean useAbsolutePath) throws IOException
    {
        Finder finder = new Finder(Finder.Syntax.REGEX, regexPattern, useAbsolutePath);
        // maxDepth counts levels below startingDir. A value of 0 visits only startingDir itself.
        Files.walkFileTree(Paths.get(startingDir), EnumSet.noneOf(FileVisitOption.class), maxDepth, finder);
        return finder.getMatches();
    }

    /**
     * Return an array containing all the files found in the current directory.
     * 
     * @param searchDir in which the files will be searched
     * @return the array of files
     * @throws FileSystemException
     */
    public static FileObject[] getAllFilesFromDirectory(FileObject searchDir) throws FileSystemException
    {
        validateDirectory(searchDir);
        return searchDir.getChildren();
    }

    /**
     * Returns the list of files matching the regex, contained within the given HDF5 container.
     * 
     * @param regex parameter that should be matched by files contained within the HDF5.
     * @param directory the HDF5 file object
     * @param isCaseSensitive boolean option selecting case sensitivity of the query.
     * @return array of regex matched file objects.
     * @throws FileSystemException
     */
    public static FileObject[] getFilesFromHDF5MatchingRegex(String regex, FileObject directory, boolean isCaseSensitive)
            throws FileSystemException
    {

        // prepare content file
        FileObject contentFile;
        try
        {
            // The content file is placed next to the container, with the text after the last '.'
            // replaced by ".content". For "/data/run.h5" this gives "/data/run.content". A name
            // with no '.' makes substring(0, -1) throw.
            contentFile = directory.getFileSystem().resolveFile(FileUtils
                        .resolvePath(directory.toString().substring(0, directory.toString().lastIndexOf('.')) + ".content").getName());

            // Script for dir5 execution
            String scriptContent = "#!/bin/bash\n\n";
            // The executable path is inserted unquoted, so it may carry extra arguments. The
            // container and output paths are quoted.
            scriptContent += dirh5ExecutablePath;
            scriptContent += " " + shellQuote(directory.getName().getPath());
            scriptContent += " > " + shellQuote(contentFile.getName().getPath());

            // The script name is the container base name plus "dir5.sh", for example
            // "run.h5dir5.sh", so each container gets its own script.
            String scriptName = directory.getName().getBaseName() + HDF5_DIR_SCRIPT;

            try
            {
                writeTextFile(scriptName, contentFile.getParent(), scriptContent);
            } catch (IOException e)
            {
                operationLogger.error("Error while writing hdf5 listing job script file");
                throw new FileSystemException("Error while writing hdf5 listing job script file", e);
            }

            FileObject scriptFile = contentFile.getParent().resolveFile(scriptName);

            grantExecutePermission(scriptFile);

            try
            {
                runScript(scriptFile);
            } catch (Exception e)
            {
                operationLogger.error("Error while running the comand", e);
                throw new FileSystemException(e);
            }

            // Refreshed so that the content written by the external script is visible despite
            // earlier state of the file object.
            contentFile.refresh();

            String fileList = getStringContentFromFile(contentFile);
            Pattern pattern;

            if (isCaseSensitive)
            {
                pattern = Pattern.compile(regex);
            } else
            {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }

            ArrayList<FileObject> files = new ArrayList<FileObject>();

            // Each dir5 output line is matched with find(), so a partial match is enough. The file
            // name is taken as the second space-separated field.
            for (String line : fileList.split("\n"))
            {
                if (pattern.matcher(line).find())
                {
                    // adding the directory path to the file element obtained from hdf5 container
                    files.add(directory.resolveFile(getFileNameFromDIRH5OutputLine(line)));
                }
            }

            // If an earlier step throws, cleanup is skipped and the content and script files stay
            // behind.
            if (!contentFile.delete())
            {
                operationLogger.warn("Cannot remove content file: " + contentFile);
            }

            if (!contentFile.getParent().resolveFile(scriptName).delete())
            {
                operationLogger.warn("Cannot remove script: " + contentFile.getParent().resolveFile(scriptName));
            }

            return files.toArray(new FileObject[0]);

        } catch (Exception e)
        {
            operationLogger.error("Failed to retrieve hdf5 content from container " + directory, e);
            throw new FileSystemException("Failed to retrieve hdf5 content from container " + directory, e);
        }
    }

    /**
     * Parses a line which is an output of "dir5" and returns the second value, separated by a space, i.e. the file name.
     * 
     * @param line
     * @return the file name
     */
    private static String getFileNameFromDIRH5OutputLine(String line)
    {
        // Takes the token after the first single space. Lines with no space throw
        // ArrayIndexOutOfBoundsException. Names that contain spaces are cut short.
        return line.split(" ")[1];
    }

    /**
     * Copies via rsync the source path to the destination path.
     * 
     * @param sourcePath of the files to be transferred
     * @param destinationPath where the files will be stored
     * @param copyOnlyContent if true only copies the directory content to the destination
     * @throws RuntimeException
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath, boolean copyOnlyContent) throws UnsupportedOperationException, RuntimeException
    {
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, RSYNC_RETRIES_COUNT);
    }

    /**
     * Copies via rsync the source path to the destination path, retrying on retriable errors.
     * 
     * @param sourcePath of the files to be transferred
     * @param destinationPath where the files will be stored
     * @param copyOnlyContent if true only copies the directory content to the destination
     * @param rsyncRetriesCount maximum number of tries
     * @throws RuntimeException
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath, boolean copyOnlyContent, int rsyncRetriesCount) throws UnsupportedOperationException, RuntimeException
    {
        boolean isSourceLocal = isLocal(sourcePath);
        boolean isDestinationLocal = isLocal(destinationPath);

        // Every copy direction shares this one copier and the "--copy-links" option, so symbolic
        // links in the source are copied as the files they point to.
        RsyncCopier rsyncCopier = new RsyncCopier(rsyncExecutablePath, null, false, true, new String[]
            { "--copy-links" });

        Status status = null;

        for (int tries = 0; tries < rsyncRetriesCount; tries++)
        {
            if (isSourceLocal && isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    status = rsyncCopier.copyContent(new File(sourcePath.getName().getPath()), new File(destinationPath.getName().getPath()));
                } else
                {
                    status = rsyncCopier.copy(new File(sourcePath.getName().getPath()), new File(destinationPath.getName().getPath()));
                }
            } else if (isSourceLocal && !isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    // For a remote destination, the user and host are read from the URL file name,
                    // so destinationPath must come from a URL-based provider. Any other name type
                    // fails the cast here.
                    status = rsyncCopier.copyContentToRemote(new File(sourcePath.getName().getPath()), destinationPath.getName().getPath(),
                            ((URLFileName) destinationPath.getName()).getUserName() + "@" + ((URLFileName) destinationPath.getName()).getHostName(), null, null);
                } else
                {
                    status = rsyncCopier.copyToRemote(new File(sourcePath.getName().getPath()), destinationPath.getName().getPath(),
                            ((URLFileName) destinationPath.getName()).getUserName() + "@" + ((URLFileName) destinationPath.getName()).getHostName(), null, null);
                }
            } else if (!isSourceLocal && isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    status = rsyncCopier.copyContentFromRemote(sourcePath.getName().getPath(),
                            ((URLFileName) sourcePath.getName()).getUserName() + "@" + ((URLFileName) sourcePath.getName()).getHostName(),
                            new File(destinationPath.getName().getPath()), null, null);
                } else
                {
                    status = rsyncCopier.copyFromRemote(sourcePath.getName().getPath(),
                            ((URLFileName) sourcePath.getName()).getUserName() + "@" + ((URLFileName) sourcePath.getName()).getHostName(),
                            new File(destinationPath.getName().getPath()), null, null);
                }
            } else if (!isSourceLocal && !isDestinationLocal)
            {
                // Remote-to-remote copies are rejected on the first try, before any rsync call.
                throw new UnsupportedOperationException("Rsync from remote (" + sourcePath.getName().getPath()
                        + ") to remote (" + destinationPath.getName().getPath() + ") is not supported.");
            }
            // status is assigned in every branch that does not throw, so it is non-null here. A
            // flag other than OK or RETRIABLE_ERROR throws at once without retrying.
            if (status.getFlag() == StatusFlag.OK)
            {
                break;
            } else if (status.getFlag() == StatusFlag.RETRIABLE_ERROR)
            {
                operationLogger.warn("Failed to copy " + sourcePath.getName().getPath()
                        + " to destination " + destinationPath.getName().getPath()
                        + ". Error status flag is: " + status.getFlag() + ". Error status message is: " + status.tryGetErrorMessage()
                        + ". Error suggests a retry can work, so will retry up to "
                        + (rsyncRetriesCount - (tries+1)) + " more times.");
                try {
                    // sleep time starts at 1min and doubles on every try
                    Thread.sleep(60000 << tries);
                } 
                catch (InterruptedException e) {
                    // keep the interrupt and stop retrying: the check after the loop throws
                    operationLogger.warn("Sleep wa interupted",e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            else
            {
                throw new RuntimeException("Failed to copy " + sourcePath.getName().getPath()
                        + " to destination " + destinationPath.getName().getPath()
                        + ". Error status flag is: " + status.getFlag() + ". Error status message is: " + status.tryGetErrorMessage());
            }
        }

        // Only reached with a non-OK status when every try returned RETRIABLE_ERROR. status stays
        // null only when rsyncRetriesCount is zero or negative; then nothing is copied and no
        // error is raised.
        if (status != null && status.getFlag() != StatusFlag.OK)
        {
            throw new RuntimeException("Failed to copy " + sourcePath.getName().getPath()
                    + " to destination " + destinationPath.getName().getPath()
                    + ". Error status flag is: " + status.getFlag() + ". Error status message is: " + status.tryGetErrorMessage());
        }
    }

    /**
     * Copies via rsync the source path to the destination path. Optionally the source path is removed afterwards.
     * 
     * @param sourcePath the path to the directory holding files
     * @param destinationPath the container directory that holds the copied source directory
     * @param copyOnlyContent if true only copies the directory content to the destination, if false put the destination in the specified destination path
     * @param removeSourcePath if true the source path is deleted after copying
     * @throws UnsupportedOperationException
     * @throws FileSystemException
     * @throws RuntimeException
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath, boolean copyOnlyContent, boolean removeSourcePath) throws UnsupportedOperationException, FileSystemException, RuntimeException
    {
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, removeSourcePath, RSYNC_RETRIES_COUNT);
    }

    /**
     * Copies via rsync the source path to the destination path. Optionally the source path is removed afterwards.
     * 
     * @param sourcePath the path to the directory holding files
     * @param destinationPath the container directory that holds the copied source directory
     * @param copyOnlyContent if true only copies the directory content to the destination, if false put the destination in the specified destination path
     * @param removeSourcePath if true the source path is deleted after copying
     * @param rsyncRetriesCount maximum number of tries
     * @throws UnsupportedOperationException
     * @throws FileSystemException
     * @throws RuntimeException
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath, boolean copyOnlyContent, boolean removeSourcePath, int rsyncRetriesCount) throws UnsupportedOperationException, FileSystemException, RuntimeException
    {
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, rsyncRetriesCount);

        if (removeSourcePath)
        {
            FileUtils.deleteAll(sourcePath);
        }
    }

    public static void moveDirectory(FileObject originalDir, FileObject newParent) throws IOException
    {
        // The target folder is created before moving, and the emptied source folders are left in
        // place.
        FileObject newDir = newParent.resolveFile(originalDir.getName().getBaseName());
        newDir.createFolder();
        for (FileObject file : getAllFilesFromDirectory(originalDir))
        {
            if (file.getType() == FileType.FOLDER)
            {
                moveDirectory(file, newDir);
            } else
            {
                patchedVFSMoveTo(file, newDir.resolveFile(file.getName().getBaseName()));
            }
        }
    }

    public static void patchedVFSMoveTo(FileObject src, FileObject dst) throws FileSystemException
    {
        // This patch allows using moveTo also for CREATED file objects
        // within virtualFileSystem context.

        if (dst instanceof DecoratedFileObject)
        {
            // src is cast to DecoratedFileObject whenever dst is one, so src must be decorated as
            // well, or a ClassCastException results.
            dst = ((DecoratedFileObject) dst).getDecoratedFileObject();
            ((DecoratedFileObject) src).getDecoratedFileObject().moveTo(dst);
        } else
        {
            src.moveTo(dst);
        }
    }

    /**
     * Determines if a file is on the local machine by looking at its scheme.
     * 
     * @param path
     * @return true if the given file is on the local machine, false otherwise
     */
    public static boolean isLocal(FileObject path)
    {
        return path.getName().getScheme().equals(FILE_URI_SCHEME);
    }

    /**
     * Deletes the given file or directory, regardless it is local or remote.
     * 
     * @param path
     * @throws FileSystemException if the given 'path' could not be deleted.
     */
    public static void deleteAll(FileObject path) throws FileSystemException
    {
        if (path == null)
        {
            throw new FileSystemException("The provided parameter path is null");
        }

        // Types other than FILE and FOLDER, for example a missing path, are silently ignored.
        if (path.getType() == FileType.FILE)
        {
            // The result of delete() is ignored.
            path.delete();
        } else if (path.getType() == FileType.FOLDER)
        {
            FileUtils.deleteDirectory(path);
        }
    }

    /**
     * Method to delete the given directory recursively, the directory itself as well.
     * 
     * @param directory the directory to be deleted
     * @throws FileSystemException if the directory cannot be deleted
     */
    public static void deleteDirectory(FileObject directory) throws FileSystemException
    {
        try
        {
            if (isLocal(directory))
            {
                // The argument array runs without a shell, so the path needs no quoting.
                String[] cmd =
                    { "rm", "-fr", directory.getName().getPath() };
                runLocalCommand(cmd);
            } else
            {
                // The remote command is executed though a shell, so the path is quoted
                String cmd = "rm -fr " + shellQuote(directory.getName().getPath());
                runRemoteCommandOnHost(cmd, new URI(directory.getName().getURI()));
            }
        } catch (Exception e)
        {
            operationLogger.error("Cannot delete path: ", e);
            throw new FileSystemException(e);
        }
    }

    /*
     * Function to verify the existence and the type of a file object. The file must exist and must be a folder. Both local and remote file objects can be verified.
     */
    public static void validateDirectory(FileObject directory) throws FileSystemException
    {
        if (directory == null)
        {
            operationLogger.error("The parameter provided directory object is null.");
            throw new FileSystemException("The parameter provided directory object is null.");
        }

        try
        {
            if (directory.exists())
            {
                if (!directory.getType().equals(FileType.FOLDER))
                {
                    operationLogger.error("Error with file object [" + directory + "] as it is not a directory. Detected type: " + directory.getType());
                    throw new FileSystemException("Error with file object [" + directory + "] as it is not a directory."
                            + "Detected type: " + directory.getType());
                }
            } else
            {
                operationLogger.error("Error with file object [" + directory + "] as it does not exist.");
                throw new FileSystemException("Error with file object [" + directory + "] as it does not exist.");
            }
        } catch (FileSystemException e)
        {
            operationLogger.error("Exception thrown while checking existence and type of file object [" + directory + "]", e);
            throw new FileSystemException("Exception thrown while checking existence and type of file object [" + directory
                    + "]", e);

        }
    }

    /**
     * Method to create/obtain a FileObject representing a directory from a string, with absolute or relative path. It allows to create a non existing directory (also
     * recursively) or not to do it.
     * 
     * @param dirPath a string representing the directory to be retrieved/created either in absolute or relative path.
     * @param createIfNotExist boolean value for avoiding to create a non existing directory if set to false. If true it will be created (also recursively).
     * @return a valid directory though a FileObject
     * @throws FileSystemException
     */
    public static FileObject resolveDirectory(String dirPath, boolean createIfNotExist) throws FileSystemException
    {
        FileObject newDirectory = fsManager.resolveFile(getAbsolutePath(dirPath), fsOptions);

        if (createIfNotExist)
        {
            if (!newDirectory.exists())
            {
                newDirectory.createFolder();
                // Checked again because createFolder may return without creating anything.
                if (!newDirectory.exists())
                {
                    operationLogger.error("Error with directory [" + newDirectory.getName().getURI() + "], it could not be created.");
                    throw new FileSystemException("Error with directory [" + newDirectory.getName().getURI() + "], it could not be created.");
                }
                operationLogger.debug("The directory [" + newDirectory.getName().getURI() + "], has been created.");
            }
        }
        // IMAGINARY (not existing) is allowed, so with createIfNotExist false a missing directory
        // is returned, not rejected.
        if ((newDirectory.getType() != FileType.FOLDER) && (newDirectory.getType() != FileType.IMAGINARY))
        {
            operationLogger.error("Error with directory [" + newDirectory.getName().getURI() + "], not a FOLDER or IMAGINARY type.");
            throw new FileSystemException("Error with directory [" + newDirectory.getName().getURI() + "], not a FOLDER or IMAGINARY type.");
        }
        return newDirectory;
    }

    /**
     * Method to create/obtain a FileObject representing a file from a string, with absolute or relative path. It allows to create a non existing file or not to do it.
     * 
     * @param filePath a string representing the file to be retrieved/created either in absolute or relative path.
     * @param createIfNotExist boolean value for avoiding to create a non existing file if set to false. If true it will be created.
     * @return a valid file though a FileObject
     * @throws FileSystemException
     */
    public static FileObject resolveFile(String filePath, boolean createIfNotExist) throws FileSystemException
    {
        FileObject newFile = fsManager.resolveFile(getAbsolutePath(filePath), fsOptions);

        if (createIfNotExist)
        {
            if (!newFile.exists())
            {
                newFile.createFile();
                if (!newFile.exists())
                {
                    operationLogger.error("Error with file [" + newFile.getName().getURI() + "], it could not be created.");
                    throw new FileSystemException("Error with file [" + newFile.getName().getURI() + "], it could not be created.");
                }
                operationLogger.debug("The file [" + newFile.getName().getURI() + "], has been created.");
            }
        }
        if ((newFile.getType() != FileType.FILE) && (newFile.getType() != FileType.IMAGINARY))
        {
            operationLogger.error("Error with file [" + newFile.getName().getURI() + "], not a FILE or IMAGINARY type.");
            throw new FileSystemException("Error with file [" + newFile.getName().getURI() + "], not a FILE or IMAGINARY type.");
        }
        return newFile;
    }

    public static FileObject resolveFile(String filePath) throws FileSystemException
    {
        return resolveFile(filePath, false);
    }

    /**
     * Method to create/obtain a FileObject representing a file or directory from a string, with absolute or relative path. If required it creates it (no recursively)
     * 
     * @param path a string representing the directory to be retrieved/created either in absolute or relative path.
     * @param create boolean value for avoiding to create a non existing directory if set to false. If true it will be created (no recursively).
     * @return a valid file from a path though a FileObject
     * @throws FileSystemException
     */
    public static FileObject resolvePath(String path, boolean create) throws FileSystemException
    {
        if (path == null)
        {
            operationLogger.error("The path could not be resolved since it is null");
            throw new FileSystemException("The path could not be resolved since it is null");
        }

        FileObject pathObject = fsManager.resolveFile(getAbsolutePath(path), fsOptions);

        if (create)
        {
            if (!pathObject.exists())
            {
                // A missing path is IMAGINARY and is created as a directory.
                if (pathObject.getType() == FileType.FILE)
                {
                    pathObject.createFile();
                    if (!pathObject.exists())
                    {
                        operationLogger.error("Error with file [" + pathObject.getName().getURI() + "], it could not be created.");
                        throw new FileSystemException("Error with file [" + pathObject.getName().getURI() + "], it could not be created.");
                    }
                    operationLogger.debug("The file [" + pathObject.getName().getURI() + "], has been created.");
                } else if (pathObject.getType() == FileType.FOLDER || pathObject.getType() == FileType.IMAGINARY)
                {
                    pathObject.createFolder();
                    if (!pathObject.exists())
                    {
                        operationLogger.error("Error with directory [" + pathObject.getName().getURI() + "], it could not be created.");
                        throw new FileSystemException("Error with directory [" + pathObject.getName().getURI() + "], it could not be created.");
                    }
                    operationLogger.debug("The directory [" + pathObject.getName().getURI() + "], has been created.");
                } else
                {
                    operationLogger.error("Error with path [" + pathObject.getName().getURI() + "], not a FILE or FOLDER type. It could not be created.");
                    throw new FileSystemException("Error with directory [" + pathObject.getName().getURI() + "], not a FILE or FOLDER type. It could not be created..");
                }
            }
        }
        return pathObject;
    }

    public static FileObject resolvePath(String path) throws FileSystemException
    {
        return resolvePath(path, false);
    }

    /**
     * Function to obtain the absolute path string either of a path containing the protocol or not
     * 
     * @param path string representing the directory or file to be converted
     * @return the absolute path, or the given path unchanged if it contains a protocol
     * @throws IllegalArgumentException if the path is null. Must not happen
     */
    private static String getAbsolutePath(String path)
    {
        if (path == null)
        {
            operationLogger.error("Absolute path cannot be created as the path is null");
            throw new IllegalArgumentException("Absolute path cannot be created as the path is null");
        }
        String absolutePath;
        // Strings containing "://" are URIs and are passed on unchanged. Everything else is
        // resolved against the working directory.
        if (!path.contains("://"))
        {
            absolutePath = new File(path).getAbsolutePath();
        } else
        {
            absolutePath = path;
        }
        return absolutePath;
    }

    /**
     * Method to find out the number of files that match the given regex pattern within the given "directory" (it could also be an HDF5 container).
     * 
     * @param regex
     * @param directory
     * @param isCaseSensitive
     * @return number of files in the given directory matching the given open-bis regex type pattern.
     * @throws FileSystemException
     */
    public static int getNbFilesInDirectoryMatchingRegex(String regex, FileObject directory, boolean isCaseSensitive)
            throws FileSystemException
    {

        FileObject[] filesInDirectory = null;

        if (isHDF5Container(directory))
        {
            filesInDirectory = getFilesFromHDF5MatchingRegex(regex, directory, isCaseSensitive);
            if (filesInDirectory.length == 0)
            {
                // When nothing in the container root matches, the first entry of a full listing is
                // taken as a subdirectory and searched again. That entry may be a plain file, and
                // its results replace the empty ones.
                filesInDirectory = getFilesFromHDF5MatchingRegex(".*", directory, isCaseSensitive);
                if (filesInDirectory.length > 0)
                {
                    // Looking again into the first directory found
                    FileObject subdirectory = filesInDirectory[0];
                    filesInDirectory = getFilesFromHDF5MatchingRegex(regex, subdirectory, isCaseSensitive);
                    operationLogger.warn("The root of the container was empty try to find files in the first subdirectory - PLEASE REVISE the subdirectory pattern - used subdir: " + subdirectory.toString());
                }
            }
        } else
        {
            filesInDirectory = getFilesFromDirectoryMatchingRegex(regex, directory, isCaseSensitive);
        }

        // filesInDirectory is always non-null here, because both branches return an array or
        // throw. The exception below is reached only if that changes.
        if (filesInDirectory != null)
        {
            return filesInDirectory.length;
        } else
        {
            throw new FileSystemException("Error while accessing the directory \"" + directory + "\"");
        }
    }

    /**
     * Returns the content of the given file as string.
     * 
     * @param file FileObject containing the info, must be non-null, not necessarily existing at the moment of the function call.
     * @return the String with the content of the file or an empty string if the file is empty
     * @throws IllegalArgumentException if file is null
     * @throws IOException is raised when the file can not be read
     */
    public static String getStringContentFromFile(FileObject file) throws IOException
    {
        if (file == null)
        {
            operationLogger.error("The provided file is null");
            throw new IllegalArgumentException("The provided parameter file is null");
        }

        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream is = file.getContent().getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(inputStreamReader))
        {
            // Lines are rejoined with the platform separator, so "\r\n" input becomes "\n" on
            // Linux. A trailing separator is always added when the file is not empty.
            String ls = System.getProperty("line.separator");
            String line = br.readLine();
            while (line != null)
            {
                stringBuilder.append(line);
                stringBuilder.append(ls);
                line = br.readLine();
            }
        } catch (IOException e)
        {
            operationLogger.error("Exception occurred while reading line by line file " + file, e);
            throw e;
        }

        return stringBuilder.toString();
    }

    /**
     * Function to create a text file in a specific (existing or to be created) directory.
     * 
     * @param filename the name that will have the created text file
     * @param directory the FileObject containing the info where the file is going to be created
     * @param text the text to be written in the text file
     * @throws IOException
     */
    public static void writeTextFile(String filename, FileObject directory, String text) throws IOException
    {

        if ((directory == null) || (text == null))
        {
            throw new FileSystemException("The provided parameter directory or text is null");
        }

        try
        {
            if (!directory.exists())
            {
                directory.createFolder();
                operationLogger.debug("New directory successfully created: '{}'.", directory.getName().getURI());
            }
        } catch (FileSystemException e)
        {
            throw new FileSystemException("Error while writing text file '" + filename + "': could not access / create directory '"
                    + directory.getName().getURI() + "'.", e);
        }

        FileObject newFile = null;
        try
        {
            newFile = directory.resolveFile(filename);
            newFile.createFile();
            operationLogger.debug("New file successfully created: \"" + newFile.getName().getURI() + "\"");

            // Get and fill the output stream of the created file
            FileContent content = newFile.getContent();

            if (content == null)
            {
                throw new FileSystemException("The content of the file \"" + filename + "\" is null");
            }

            OutputStream outputStream = content.getOutputStream();
            if (outputStream == null)
            {
                throw new FileSystemException("The output stream from the file \"" + filename + "\" is null");
            }
            // Uses the platform default charset. The stream itself is not closed; closing the file
            // object ends the write, also after an error.
            outputStream.write(text.getBytes());
            outputStream.flush();

        } catch (IOException e)
        {
            throw new IOException("Error while creating text file '" + filename + "' in directory '"
                    + directory.getName().getURI() + "'.", e);
        } finally
        {
            if (newFile != null)
            {
                newFile.close();
            }
        }
    }

    /**
     * Creates a properties file, with the given path, name, ext. location and comments
     * 
     * @param file Path of the file with name and extension
     * @param properties Properties object loaded from a property file
     * @param comments Comments to be inserted at the beginning of the file
     * @return true if successful, false otherwise.
     */
    public static boolean writePropertiesFile(Path file, Properties properties, String comments)
    {
        // CREATE_NEW makes the write fail with false when the file already exists.
        try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)))
        {
            properties.store(outputStream, comments);
            return true;
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException | SecurityException e)
        {
            operationLogger.error("Error while creating or writing properties file {}", file, e);
        }
        return false;
    }

    /**
     * Function to obtain the Properties Object from a properties file
     * 
     * @param file
     * @return Properties, or null if the file could not be read
     */
    public static Properties readPropertiesFile(Path file)
    {
        Properties properties = new Properties();
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(file)))
        {
            properties.load(inputStream);
            return properties;
        } catch (IOException e)
        {
            operationLogger.error("Error while reading properties '{}'", file, e);
        }
        return null;
    }

    /**
     * Create a properties file, which must not exist yet.
     * 
     * @param file The file to be created
     * @param properties The properties objects that will be stored
     * @param comments The comments that will be written in the header of the properties file
     * @throws IOException
     */
    public static void writePropertiesFile(FileObject file, Properties properties, String comments) throws IOException
    {
        if (!file.exists())
        {
            // The output stream is not closed directly; closing the file object releases it, also
            // when storing fails.
            try
            {
                properties.store(file.getContent().getOutputStream(), comments);
            } finally
            {
                file.close();
            }
        } else
        {
            operationLogger.error("The properties file '{}' could not be created because it already exists.", file.getName().getPath());
            throw new IOException("The properties file '" + file.getName().getPath() + "' could not be created because it already exists.");
        }
    }

    public static Properties readPropertiesFile(FileObject file)
    {
        Properties properties = new Properties();
        try (InputStream inputStream = file.getContent().getInputStream())
        {
            properties.load(inputStream);
            return properties;
        } catch (IOException | NullPointerException e)
        {
            operationLogger.error("Error while reading properties file '{}'.", file, e);
            return null;
        }
    }

    /**
     * Grants execute permission of the given file or directory.
     * 
     * @param file
     * @throws Exception if an error occurs during setting the execute permission of the given file.
     */
    public static void grantExecutePermission(FileObject file) throws Exception
    {
        if (file == null)
        {
            throw new FileSystemException("The provided parameter file is null.");
        }

        if (isLocal(file))
        {
            grantExecutePermissionLocally(file);
        } else
        {
            grantExecutionPermissionRemotely(file);
        }
    }

    /**
     * Grants execute permission of the given file remotely. It checks the type of the given FileObject.
     * 
     * @param file containing info about the file or directory, to which the execute permission needs to be set (remotely)
     * @throws FileSystemException if FileObjects type is not FOLDER or FILE
     * @throws Exception if the command is not able to complete.
     * @throws URISyntaxException
     */
    private static void grantExecutionPermissionRemotely(FileObject file) throws FileSystemException, Exception, URISyntaxException
    {
        String cmd;

        if (file.getType() == FileType.FOLDER)
        {
            cmd = "chmod -R u+x " + shellQuote(file.getName().getPath());
        } else if (file.getType() == FileType.FILE)
        {
            cmd = "chmod u+x " + shellQuote(file.getName().getPath());
        } else
        {
            throw new FileSystemException("The execute permission could not be set because the type of the FileObject is neither FOLDER"
                    + " nor FILE but " + file.getType());
        }

        runRemoteCommandOnHost(cmd, new URI(file.getName().getURI()));
    }

    /**
     * Grants execute permission of the given file locally. It checks the type of the given FileObject.
     * 
     * @param file containing info about the file or directory, to which the execute permission needs to be set (locally)
     * @throws FileSystemException if FileObjects type is not FOLDER or FILE
     * @throws Exception if the command is not able to complete.
     */
    private static void grantExecutePermissionLocally(FileObject file) throws FileSystemException, Exception
    {
        String[] cmd;

        if (file.getType() == FileType.FOLDER)
        {
            cmd = new String[]
                { "chmod", "-R", "u+x", file.getName().getPath() };
        } else if (file.getType() == FileType.FILE)
        {
            cmd = new String[]
                { "chmod", "u+x", file.getName().getPath() };
        } else
        {
            throw new FileSystemException("The execute permission could not be set because the type of the FileObject is neither FOLDER"
                    + " nor FILE but " + file.getType());
        }

        runLocalCommand(cmd);
    }

    /**
     * Set the write flag for all users in the metadata of a file (directory) plus any possible sub-file (directory)
     * 
     * @param destination File or Directory on which the write flag must be set
     * @throws IOException if the write flag cannot be set
     */
    public static void setWritable(Path destination) throws IOException
    {
        setWritable(destination.toFile());
    }

    /*
     * TODO Improve this code avoiding recursion
     */
    public static void setWritable(File file) throws IOException
    {
        // Sets write permission for all users. A directory that lists as null (unreadable) makes
        // listFiles() throw a NullPointerException.
        if (file.setWritable(true, false))
        {
            if (file.isDirectory())
            {
                for (File f : file.listFiles())
                    setWritable(f);
            }
        } else
        {
            throw new IOException("write permission cannot be set for " + file.toString());
        }
    }

    /**
     * Determines if a given file object refers to a hdf5 container/archive by looking at its file extension by comparison with the pattern given in the configuration
     * file.
     * 
     * @param file
     * @return true if the given file object is a hdf5 container, false otherwise
     */
    public static boolean isHDF5Container(FileObject file)
    {

        // Every path segment is tested with find(); the patterns match an extension at the end of
        // the segment, so "x.h5" counts and a folder "xh5" does not. On a system where
        // File.separator is a backslash, split would treat it as a regex escape.
        for (String part : file.toString().split(File.separator))
        {
            if (hdf5Extension.matcher(part).find())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Search files for containing a text, returns the number of hits.
     * 
     * @param contentFile the file object defining the file to search
     * @param searchRegex the regular expression to search in the contentFile
     * @return the number of lines reported by grep
     */
    public static int grep(FileObject contentFile, String searchRegex)
    {

        Profile profile = null;
        if (isLocal(contentFile))
        {
            profile = ProfileBuilder.newBuilder()
                    .name("profile")
                    // Pathnames need to be quoted or rise error by grep4j
                    .filePath("'" + contentFile.getName().getPath() + "'")
                    .onLocalhost()
                    .build();
        } else
        {
            String host = contentFile.toString().split("@")[1].split("/")[0];
            String user = contentFile.toString().split("@")[0].split("://")[1];
            operationLogger.debug("remote grep host: " + host + " user: " + user);
            profile = ProfileBuilder.newBuilder()
                    .name("remoteprofile")
                    .filePath(contentFile.getName().getPath())
                    .onRemotehost(host)
                    .userAuthPrivateKeyLocation(DEFAULT_PRIVATE_KEY_LOCATION)
                    .withUser(user)
                    .build();
        }

        GrepResults results = Grep4j.grep(Grep4j.regularExpression(searchRegex), Dictionary.on(profile));

        return results.totalLines();
    }

    /**
     * This method creates a batch script of symbolic links based on the list of files given as a parameter. The source file is known in every list item.
     * 
     * @param scriptFilename the name of the script file to be created in the specified directory
     * @param directory the directory where the script file is created
     * @param symlinks the list of links to be created within the script, link format: { sourceFilename, destPathName }
     * @throws Exception
     */
    public static void createSymlinksScript(String scriptFilename, FileObject directory, String[][] symlinks) throws Exception
    {
        // Create a script file that creates all these links
        StringBuilder cmdLines = new StringBuilder();
        cmdLines.append("#!/bin/bash\n\n");

        for (int i = 0; i < symlinks.length; i++)
        {
            // Each link line exits the script with status 1 on the first failure.
            cmdLines.append("ln -s -f " + shellQuote(symlinks[i][0]) + " " + shellQuote(symlinks[i][1]) + " || exit 1\n");
        }

        try
        {
            writeTextFile(scriptFilename, directory, cmdLines.toString());
        } catch (IOException e)
        {
            throw new Exception("Error while trying to create new text file '" + scriptFilename + "' in directory '" + directory.getName().getURI() + "'.", e);
        }

        try
        {
            grantExecutePermission(directory.resolveFile(scriptFilename));
        } catch (Exception e)
        {
            throw new Exception("Error while trying to grant execute permission to the file '" + scriptFilename
                    + "' in directory '" + directory.getName().getURI() + "'.", e);
        }
    }

    /**
     * Computes the free space in a partition using linux base command "df -k"
     * 
     * @param path
     * @return free space in kB
     * @throws Exception
     */
    public static long getFreeSpace(FileObject path) throws Exception
    {
        SSHService.CommandExecutionResult commandExecutionResult = null;
        if (isLocal(path))
        {
            String[] cmd =
                { "df", "-k", path.getName().getPath() };
            commandExecutionResult = runLocalCommand(cmd);
        } else
        {
            String cmd = "df -k " + shellQuote(path.getName().getPath());
            commandExecutionResult = runRemoteCommandOnHost(cmd, new URI(path.getName().getURI()));
        }

        if (commandExecutionResult.getExitCode() != 0)
        {
            throw new Exception("Error while executing command 'df -k' on path '" + path.getName().getURI() + "'."
                    + " It returned exit code '"
                    + commandExecutionResult.getExitCode()
                    + "', stdout '"
                    + commandExecutionResult.getStdOut()
                    + "' and stderr '"
                    + commandExecutionResult.getStdErr() + "'.");
        }

        StringTokenizer stdOut = new StringTokenizer(commandExecutionResult.getStdOut(), "\n");

        int stdOutLineCount = stdOut.countTokens();
        // df prints a header line first, so at least two lines are needed.
        if (stdOutLineCount < 2)
        {
            throw new IOException("Command line 'df -k' did not return info as expected for path '"
                    + path.getName().getURI() + "'. The response was '" + commandExecutionResult.getStdOut() + "'.");
        }

        // Remove 1st line
        stdOut.nextToken();

        // Get 2nd line
        StringTokenizer targetLine = new StringTokenizer(stdOut.nextToken(), " ");
        // A line with fewer than 4 fields is taken as a device name that df wrapped onto its own
        // line. The numbers are then on the next line, which has no name field to skip.
        if (targetLine.countTokens() < 4)
        {
            // Handle the case when the output is split into several lines
            // since the partition name is too long. Go to next line.
            if (targetLine.countTokens() == 1 && stdOutLineCount >= 3)
            {
                targetLine = new StringTokenizer(stdOut.nextToken(), " ");
            } else
            {
                // This will avoid trying to return a value if the line's content is not in the expected format
                throw new IOException("Command line 'df -k' did not return data as expected for path '"
                        + path.getName().getURI() + "'. " + "Please, check if this path is valid.");
            }
        } else
        {
            // Remove partition's name
            targetLine.nextToken();
        }

        // Remove total size, used size
        targetLine.nextToken();
        targetLine.nextToken();

        long kilobytes = -1;
        // Get the free space
        try
        {
            kilobytes = Long.parseLong(targetLine.nextToken());
        } catch (NumberFormatException e)
        {
            throw new IOException("Command line 'df -k'  did not return numeric data as expected for path '"
                    + path.getName().getURI() + "'. " + "Please, check if this path is valid.", e);
        }
        if (kilobytes < 0)
        {
            throw new IOException("Command line 'df -k'  did not find free space in response for path '"
                    + path.getName().getURI() + "'. " + "Please, check if this path is valid.");
        }

        operationLogger.debug("The free space calcuated with the command 'df -k'  is {} kB.", kilobytes);

        return kilobytes;
    }

    /**
     * Computes the disk use of one directory (or file) using linux base command "du -s".
     * 
     * @param path of the directory (or file)
     * @return space used by the directory as reported by "du -s".
     * @throws Exception
     */
    public static long getSizeWithDu(FileObject path) throws Exception
    {
        if (!path.exists())
        {
            operationLogger.error("The parameter provided path object does not exist.");
            throw new FileSystemException("The parameter provided path object does not exist.");
        }

        SSHService.CommandExecutionResult commandExecutionResult = null;
        if (isLocal(path))
        {
            String[] cmd =
                { "du", "-s", path.getName().getPath() };
            commandExecutionResult = runLocalCommand(cmd);
        } else
        {
            String cmd = "du -s " + shellQuote(path.getName().getPath());
            // The root URI is used here, while other remote calls pass the full URI. The cache key
            // is the root in both cases.
            commandExecutionResult = runRemoteCommandOnHost(cmd, new URI(path.getName().getRootURI()));
        }

        if (commandExecutionResult.getExitCode() != 0)
        {
            throw new Exception("Error while executing command 'du -s' on path '" + path.getName().getURI() + "'."
                    + " It returned exit code '"
                    + commandExecutionResult.getExitCode()
                    + "', stdout '"
                    + commandExecutionResult.getStdOut()
                    + "' and stderr '"
                    + commandExecutionResult.getStdErr()
                    + "'.");
        }

        StringTokenizer stdOut = new StringTokenizer(commandExecutionResult.getStdOut(), "\n");

        int stdOutLineCount = stdOut.countTokens();
        if (stdOutLineCount < 1)
        {
            throw new IOException("Command line 'du -s' did not return info as expected for path '"
                    + path.getName().getURI() + "'. The response was '" + commandExecutionResult.getStdOut() + "'.");
        }

        StringTokenizer targetLine = new StringTokenizer(stdOut.nextToken());

        long kilobytes = -1;
        // Get the directory space usage corresponding to response
        try
        {
            // The first field of the first line of du -s output is the usage in the tool's block
            // units (kB with default settings on Linux).
            kilobytes = Long.parseLong(targetLine.nextToken());
        } catch (NumberFormatException e)
        {
            throw new IOException("Command line 'du -s' did not return numeric data as expected for path '"
                    + path.getName().getURI() + "'. " + "Please, check if this path is valid.", e);
        }
        if (kilobytes < 0)
        {
            throw new IOException("Command line 'du -s' did not find directory's space usage in response for path '"
                    + path.getName().getURI() + "'. " + "Please, check if this path is valid.");
        }

        return kilobytes;
    }

    /**
     * Computes the the disk use of one directory (or file) using vfs FileObject methods getChildren and getContent, note that this operation can be very slow when dealing
     * with deeply nested directory structures
     * 
     * @param directory of the directory (or file)
     * @return space used by the directory in Bytes.
     * @throws FileSystemException
     */
    public static long getDirectorySize(FileObject directory) throws FileSystemException
    {
        long size = 0;

        // Only FILE and FOLDER children are counted. Called on a plain file, it returns 0 or
        // throws, depending on the provider.
        for (FileObject child : directory.getChildren())
        {
            if (child.getType().equals(FileType.FILE))
            {
                size += child.getContent().getSize();
            } else if (child.getType().equals(FileType.FOLDER))
            {
                size += getDirectorySize(child);
            }
        }

        return size;
    }

    /**
     * Changes the 'last modified' attribute of a FileObject if possible
     * 
     * @param fileObject FileObject to be "touched"
     * @return true if successful
     * @throws FileSystemException when throws getContent when check content value after failure to change the value
     */
    public static boolean touch(FileObject fileObject) throws FileSystemException
    {
        if (!fileObject.exists())
        {
            operationLogger.warn("The last modified time of {} could not be changed because this file or directory does not exist.", fileObject.getName()
                    .getURI());
            return false;
        }

        FileContent fileContent = fileObject.getContent();

        long previousLastModified = fileContent.getLastModifiedTime();

        try
        {
            fileContent.setLastModifiedTime(System.currentTimeMillis());
        } catch (FileSystemException e)
        {
            // Ignore error if last modified has nevertheless been updated
            if (previousLastModified >= fileContent.getLastModifiedTime())
            {
                throw e;
            }
        }
        return true;
    }

    /**
     * Runs the script passed in the path, locally or remotely
     * 
     * @param script
     * @throws Exception
     */
    public static SSHService.CommandExecutionResult runScript(FileObject script) throws Exception
    {
        if (FileUtils.isLocal(script))
        {
            return runLocalCommand(new String[]
                { script.getName().getPath() }, true);
        } else
        {
            // The path is quoted because the remote command runs through a shell.
            return runRemoteCommandOnHost(shellQuote(script.getName().getPath()), new URI(script.getName().getURI()));
        }
    }

    /**
     * Executes a set of command locally, useful for testing and local service's runnings.
     * 
     * @param cmd
     * @throws Exception
     */
    private static SSHService.CommandExecutionResult runLocalCommand(String[] cmd) throws Exception
    {
        return runLocalCommand(cmd, false);
    }

    /**
     * Executes a set of command locally, useful for testing and local service's runnings. Executes a script instead of a executable
     * 
     * @param cmd
     * @param script if true run the cmd as a script (Path and file name of the script file)
     * @throws Exception
     */
    private static SSHService.CommandExecutionResult runLocalCommand(String[] cmd, boolean script) throws Exception
    {
        Process p = null;
        if (!script)
        {
            p = Runtime.getRuntime().exec(cmd, null, null);
        } else
        {
            Path scriptFile = Paths.get(cmd[0]);
            // The script runs through "sh" from its own directory, not through its shebang line. A
            // path with no parent directory makes getParent() null and throws.
            p = new ProcessBuilder("sh", scriptFile.getFileName().toString()).directory(scriptFile.getParent().toFile()).start();
        }

        try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream())))
        {
            // stderr is read on its own thread while stdout is read here, so that no full pipe
            // blocks the process; the exit code is awaited once both are drained.
            StringBuffer seStringBuffer = new StringBuffer();
            Thread stdErrorReader = new Thread(() ->
                {
                    try
                    {
                        String se;
                        while ((se = stdError.readLine()) != null)
                        {
                            seStringBuffer.append(se);
                            seStringBuffer.append("\n");
                        }
                    } catch (IOException e)
                    {
                        operationLogger.error("Error while reading the error output of a command", e);
                    }
                });
            stdErrorReader.start();

            StringBuilder soStringBuffer = new StringBuilder();
            String so;
            while ((so = stdOut.readLine()) != null)
            {
                soStringBuffer.append(so);
                soStringBuffer.append("\n");
            }
            stdErrorReader.join();
            int exitCode = p.waitFor();

            return new SSHService.CommandExecutionResult(soStringBuffer.toString(), seStringBuffer.toString(), exitCode);
        } catch (IOException | InterruptedException e)
        {
            StringBuilder commandString = new StringBuilder();
            for (String s : cmd)
                commandString.append(s + " ");
            operationLogger.error("Error during executing command: " + commandString + " locally.", e);
            throw new Exception("Error during executing command: " + commandString + " locally.", e);

        }
    }

    /**
     * Gets a generic ssh cluster service object and connects to the given host to run the command
     * 
     * @param command the command to be executed
     * @param uri URI of the server
     * @return the exit code, stdout and stderr of the command
     */
    private static SSHService.CommandExecutionResult runRemoteCommandOnHost(String command, URI uri) throws Exception
    {
        // Connections are cached per file system root, so every path on the same host and user
        // reuses one SSHService. The cache is a plain HashMap with no synchronisation.
        final FileName fsRoot = fsManager.resolveURI(uri.toString()).getRoot();
        if (!sshServiceCache.containsKey(fsRoot))
        {
            ConnectionDetails connectionDetails = null;
            if (uri.getPort() == -1)
            {
                connectionDetails = new ConnectionDetails(uri.getUserInfo(), uri.getHost());
            } else
            {
                connectionDetails = new ConnectionDetails(uri.getUserInfo(), uri.getHost(), uri.getPort());
            }
            sshServiceCache.put(fsRoot, new SSHService(connectionDetails));
        }
        // A one-element array lets the anonymous Retryable pass the result back out, because a
        // captured local variable cannot be reassigned.
        final SSHService.CommandExecutionResult[] commandResult = new SSHService.CommandExecutionResult[]
            { null };
        new ExponentialBackOff(operationLogger).execute(new Retryable()
            {

                @Override
                public void recover() throws Exception
                {
                    try
                    {
                        // On recovery the connection is rebuilt with the URI port, as above.
                        sshServiceCache.put(fsRoot, new SSHService(uri.getPort() == -1
                                ? new ConnectionDetails(uri.getUserInfo(), uri.getHost())
                                : new ConnectionDetails(uri.getUserInfo(), uri.getHost(), uri.getPort())));
                    } catch (IOException e)
                    {
                        throw new ClusterException("Failed to initialize ssh connection", e);
                    }
                }

                @Override
                public void execute() throws Exception
                {
                    commandResult[0] = sshServiceCache.get(fsRoot).runCommand(command);
                }
            });
        return commandResult[0];
    }

    /**
     * Quotes the given text so that a shell treats it as a single literal argument.
     */
    private static String shellQuote(String text)
    {
        // Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so "a'b" becomes
        // 'a'\''b'. Any string then reaches the shell as one literal word.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    static class AllFileSelector implements FileSelector
    {

        @Override
        public boolean includeFile(FileSelectInfo fileSelectInfo) throws Exception
        {
            return true;
        }

        @Override
        public boolean traverseDescendents(FileSelectInfo fileSelectInfo) throws Exception
        {
            return true;
        }
    }

    static class RegexFileSelector implements FileSelector
    {

        private Pattern pattern;

        private int searchDepth = 0;

        public RegexFileSelector(String regex, boolean isCaseSensitive)
        {
            if (isCaseSensitive)
            {
                pattern = Pattern.compile(regex);
            } else
            {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }
        }

        public RegexFileSelector(String regex, boolean isCaseSensitive, int searchDepth)
        {
            this.searchDepth = searchDepth;
            if (isCaseSensitive)
            {
                pattern = Pattern.compile(regex);
            } else
            {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }
        }

        public boolean includeFile(FileSelectInfo fileSelectInfo) throws Exception
        {
            // Depth 0 is the search directory itself, which is never returned.
            if (fileSelectInfo.getDepth() == 0)
            {
                operationLogger.trace("File object NOT included. Name: [{}]. Depth: [{}]. Type: [{}].", fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(),
                        fileSelectInfo.getFile().getType());
                return false;
            } else
            {
                operationLogger.trace("File object included. Name: [{}]. Depth: [{}]. Type: [{}].", fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(),
                        fileSelectInfo.getFile().getType());
                // The match runs on the base name only and must cover the whole name.
                return pattern.matcher(fileSelectInfo.getFile().getName().getBaseName()).matches();
            }
        }

        public boolean traverseDescendents(FileSelectInfo fileSelectInfo) throws Exception
        {
            // Descendants are entered while depth is at most searchDepth. With the default of 0,
            // only direct children are selected.
            if (fileSelectInfo.getDepth() > searchDepth)
            {
                operationLogger.trace("Do NOT traverse file object. Name: [{}]. Depth: [{}]. Type: [{}].", fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(),
                        fileSelectInfo.getFile().getType());
                return false;
            } else
            {
                operationLogger.trace("Traverse file object. Name: [{}]. Depth: [{}]. Type: [{}].", fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(),
                        fileSelectInfo.getFile().getType());
                return true;
            }
        }
    }

}
