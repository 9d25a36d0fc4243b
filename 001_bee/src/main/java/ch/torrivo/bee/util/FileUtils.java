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
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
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
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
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

public class FileUtils
{
    private static final Logger operationLogger = LoggerCreator.getLogger(
            LoggerFunction.OPERATION, FileUtils.class);

    private static final String FILE_URI_SCHEME = "file";

    // default number of times an rsyncCopy(...) operation is tried
    private static final int RSYNC_RETRIES_COUNT = 5;

    // the name of the single script used with dirh5
    private static final String HDF5_DIR_SCRIPT = "dirh5.sh";

    // hardcoded configuration options for using SFTP
    private static final FileSystemOptions fsOptions = new FileSystemOptions();
    private static final String DEFAULT_PRIVATE_KEY_LOCATION;
    /**
     * The key location is fixed when the class loads. A later change to user.home has no effect.
     */
    static
    {
        // SFTP paths are resolved from the file system root, not from the user's home directory
        SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fsOptions, false);

        String userHomeDir = System.getProperty("user.home");
        DEFAULT_PRIVATE_KEY_LOCATION =
                userHomeDir + File.separator + ".ssh" + File.separator + "id_rsa";
    }

    //
    // all of the static components starting with VFS-
    //
    private static final StandardFileSystemManager fsManager;
    static
    {
        // set all the methods used with org.apache commons VFS2
        fsManager = new StandardFileSystemManager();
        // A failing init stops class loading with the wrapped exception, so FileUtils cannot be
        // used afterwards.
        try
        {
            // no caching of file objects, file information is fetched on each call
            fsManager.setFilesCache(new NullFilesCache());
            fsManager.setCacheStrategy(CacheStrategy.ON_CALL);

            fsManager.init();
        } catch (FileSystemException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // a map between the known uri's and the corresponding SSH service
    private static Map<FileName, SSHService> sshServiceCache = new HashMap<FileName, SSHService>();

    /**
     * The executable of dirh5.
     */
    private static String dirh5ExecutablePath = "dirh5";

    /**
     * The executable of rsync utility.
     */
    private static File rsyncExecutablePath = new File("/usr/bin/rsync");

    /**
     * The pattern used to identify HDF5 container files.
     */
    private static Pattern hdf5Extension = Pattern.compile("\\.h5$|\\.h5ar$");

    /**
     * Configures the external executables and the HDF5 container pattern.
     * @param dirh5ExecutablePath
     * @param rsyncExecutablePath
     * @param hdf5Extension
     */
    public static void setConfig(String dirh5ExecutablePath, File rsyncExecutablePath,
            Pattern hdf5Extension)
    {
        // These are static, so a new configuration applies to every later call from any thread.
        FileUtils.dirh5ExecutablePath = dirh5ExecutablePath;
        FileUtils.rsyncExecutablePath = rsyncExecutablePath;
        FileUtils.hdf5Extension = hdf5Extension;
    }

    /**
     * Matches a file in a directory. The search is carried out in only one level of depth.
     * 
     * @param regex the regular expression to be matched.
     * @param searchDir the directory wherein to look for the file.
     * @param isCaseSensitive the search is case sensitive.
     * @return an array of files matching the regular expression.
     * @throws FileSystemException if the directory is not valid or cannot be searched.
     */
    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex,
            FileObject searchDir, boolean isCaseSensitive) throws FileSystemException
    {
        // Depth 0 is used, so only the direct children of searchDir are matched.
        return getFilesFromDirectoryMatchingRegex(regex, searchDir, isCaseSensitive, true);
    }

    /**
     * Matches a file in a directory. The search is carried out in only one level of depth.
     * @param regex the regular expression to be matched.
     * @param searchDir the directory wherein to look for the file.
     * @param isCaseSensitive the search is case sensitive.
     * @param validateSearchDir if set to <code>true</code>, the <code>searchDir</code> is validated
     * by the method.
     * @return an array of files matching the regular expression.
     * @throws FileSystemException if the directory is not valid or cannot be searched.
     */
    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex,
            FileObject searchDir, boolean isCaseSensitive, boolean validateSearchDir)
            throws FileSystemException
    {
        return getFilesFromDirectoryMatchingRegex(regex, searchDir, isCaseSensitive, validateSearchDir, 0);
    }

    /**
     * Matches a file in a directory.
     * @param regex the regular expression to be matched.
     * @param searchDir the directory wherein to look for the file.
     * @param isCaseSensitive the search is case sensitive.
     * @param validateSearchDir if set to <code>true</code>, the <code>searchDir</code> is validated
     * by the method.
     * @param searchDepth the search depth in steps from the initial path, e.g. 0 means only direct
     * children.
     * @return an array of files matching the regular expression.
     * @throws FileSystemException if the directory is not valid or cannot be searched.
     */
    public static FileObject[] getFilesFromDirectoryMatchingRegex(String regex,
            FileObject searchDir, boolean isCaseSensitive, boolean validateSearchDir, int searchDepth)
            throws FileSystemException
    {
        if (validateSearchDir)
        {
            validateDirectory(searchDir);
        }

        // The selector never returns the base directory itself, and children are matched by their
        // full base name.
        return searchDir.findFiles(new RegexFileSelector(regex, isCaseSensitive, searchDepth));
    }

    /**
     * Finds local files matching a regular expression in a directory and its sub-directories.
     * @param startingDir starting path for the search.
     * @param regexPattern the regular expression to be matched, see
     * <code>java.nio.file.FileSystem.getPathMatcher(String)</code>.
     * @param useAbsolutePath the matches are returned as absolute paths.
     * @return a list of matching paths.
     * @throws PatternSyntaxException if the pattern is invalid.
     * @throws IOException if the <code>startingDir</code> is not accessible.
     */
    public static List<Path> findFiles(String startingDir, String regexPattern,
            boolean useAbsolutePath) throws IOException
    {
        return findFiles(startingDir, Finder.Syntax.REGEX, regexPattern, useAbsolutePath);
    }

    /**
     * Finds local files matching a pattern in a directory and its sub-directories.
     * @param startingDir starting path for the search.
     * @param syntax see <code>java.nio.file.FileSystem.getPathMatcher(String 'pattern')</code>.
     * @param pattern see <code>java.nio.file.FileSystem.getPathMatcher(String 'pattern')</code>.
     * @param useAbsolutePath the matches are returned as absolute paths.
     * @return a list of matching paths.
     * @throws PatternSyntaxException if the pattern is invalid.
     * @throws IOException if the <code>startingDir</code> is not accessible.
     */
    public static List<Path> findFiles(String startingDir, Finder.Syntax syntax, String pattern,
            boolean useAbsolutePath) throws IOException
    {
        Finder finder = new Finder(syntax, pattern, useAbsolutePath);
        // The walk has no depth limit, and the starting directory is also tested against the
        // pattern.
        Files.walkFileTree(Paths.get(startingDir), finder);

        return finder.getMatches();
    }

    /**
     * Finds local files matching a regular expression in a directory and its sub-directories.
     * @param startingDir starting path for the search.
     * @param regexPattern the regular expression to be matched, see
     * <code>java.nio.file.FileSystem.getPathMatcher(String)</code>.
     * @param maxDepth the search depth in steps from the initial path, e.g. 0 means only that
     * directory.
     * @param useAbsolutePath if <code>true</code> the search is done with/in the absolute path names
     * @return a list of matching paths.
     * @throws PatternSyntaxException if the pattern is invalid.
     * @throws IOException if the <code>startingDir</code> is not accessible.
     */
    public static List<Path> findFiles(String startingDir, String regexPattern, int maxDepth,
            boolean useAbsolutePath) throws IOException
    {
        Finder finder = new Finder(Finder.Syntax.REGEX, regexPattern, useAbsolutePath);
        // No FOLLOW_LINKS option is given, so symbolic links are not followed. With maxDepth 0
        // only the starting path itself is visited and tested.
        Files.walkFileTree(Paths.get(startingDir), EnumSet.noneOf(FileVisitOption.class), maxDepth,
                finder);

        return finder.getMatches();
    }

    /**
     * Gets all the files in a directory.
     * @param searchDir directory from where the files are get. It has to be a
     * <code>FileType.FOLDER</code> and a non existing file will result in a method
     * <code>FileSystemException</code>, for other file types use
     * <code>getFilesFromDirectoryMatchingRegex()</code>.
     * @return an array containing all the files from <code>searchDir</code>. An empty array could
     * be returned.
     * @throws FileSystemException if the directory is not valid.
     */
    public static FileObject[] getAllFilesFromDirectory(FileObject searchDir)
            throws FileSystemException
    {
        // The directory is validated first, so a missing path or a non-folder throws instead of
        // returning an empty array.
        validateDirectory(searchDir);
        return searchDir.getChildren();
    }

    /**
     * Lists the content of a hdf5 container with dirh5 and finds the entries whose listing line
     * matches a provided regular expression.
     *
     * @param regex the regular expression to be matched.
     * @param hdf5Container HDF5 container.
     * @param directory wherein to look for the file.
     * @param isCaseSensitive the search is case sensitive.
     * @return an array of files matching the regular expression.
     * @throws FileSystemException if the listing could not be retrieved.
     */
    public static FileObject[] getFilesFromHDF5MatchingRegex(String regex,
            FileObject hdf5Container, FileObject directory, boolean isCaseSensitive)
            throws FileSystemException
    {
        FileObject contentFile = null;
        FileObject scriptFile = null;
        try
        {
            // resolve file for the file name with HDF5 listing results
            contentFile =
                    hdf5Container.getFileSystem().resolveFile(
                            resolvePath(hdf5Container.toString() + ".content").getName());

            // create a bash script for the dirh5 executable
            String scriptContent =
                    "#!/bin/bash\n\n" + dirh5ExecutablePath + " "
                            + quoteForShell(directory.getName().getPath()) + " 1>"
                            + quoteForShell(contentFile.getName().getPath()) + " 2>/dev/zero";

            scriptFile =
                    hdf5Container.getFileSystem().resolveFile(
                            resolvePath(hdf5Container.toString() + "." + HDF5_DIR_SCRIPT)
                                    .getName());

            // write the script file
            try
            {
                writeTextFile(scriptFile.getName().getBaseName(), scriptFile.getParent(),
                        scriptContent);
            } catch (IOException e)
            {
                operationLogger.error("Error while writing hdf5 listing job script file");
                throw new FileSystemException(
                        "Error while writing hdf5 listing job script file", e);
            }

            // grant execute permission on this file, locally or remotely
            grantExecutePermission(scriptFile);

            try
            {
                runScript(scriptFile);
            } catch (Exception e)
            {
                operationLogger.error("Error while running the comand", e);
                throw new FileSystemException(e);
            }

            // refresh so that VFS2 re-reads the content file written by the script
            contentFile.refresh();
            String fileList = getStringContentFromFile(contentFile);
            // An empty listing is treated as a failure rather than as "no matches", so an empty
            // container directory also raises here.
            if (fileList.isEmpty())
            {
                throw new FileSystemException("Failed to retrieve hdf5 content from container '"
                        + hdf5Container + "', directory '" + directory
                        + "', content file generated by '" + scriptFile.toString()
                        + "' is empty.");
            }

            Pattern pattern;
            // find directories/files inside the HDF5 container
            if (isCaseSensitive)
            {
                pattern = Pattern.compile(regex);
            } else
            {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }
            ArrayList<FileObject> files = new ArrayList<FileObject>();
            // Each listing line is tested with find(), so the regex may match anywhere in the
            // line, not just the name. Only the name field taken from a matching line is resolved
            // against the directory.
            for (String line : fileList.split("\n"))
            {
                if (pattern.matcher(line).find())
                {
                    files.add(directory.resolveFile(getFileNameFromDIRH5OutputLine(line)));
                }
            }

            return files.toArray(new FileObject[0]);
        } catch (Exception e)
        {
            operationLogger.error("Failed to retrieve hdf5 content from container '"
                    + hdf5Container + "', directory '" + directory + "'.", e);
            throw new FileSystemException(
                    "Failed to retrieve hdf5 content from container '" + hdf5Container
                            + "', directory '" + directory + "'.", e);
        } finally
        {
            // remove the temporary content and the script files, also when the listing failed
            if (contentFile != null && !contentFile.delete())
            {
                operationLogger.warn("Cannot remove content file: " + contentFile);
            }
            if (scriptFile != null && !scriptFile.delete())
            {
                operationLogger.warn("Cannot remove script: " + scriptFile);
            }
        }
    }

    private static String getFileNameFromDIRH5OutputLine(String line)
    {
        // Returns the second space-separated field of a dirh5 listing line. A line with no space
        // throws ArrayIndexOutOfBoundsException, which the caller's catch turns into a
        // FileSystemException.
        return line.split(" ")[1];
    }

    /**
     * Uses the Linux program rsync to copy directories between the local and remote hosts. It uses
     * the uri provided in the parameters destinationPath and sourcePath to decide if one of them is
     * a remote host. It provides a convenient method without retrying times since it uses the value
     * provided in <code>RSYNC_RETRIES_COUNT</code> as number of retries. The method
     * <code>RsyncCopier</code> is limited in functionality regarding supported URI types. Therefore,
     * several URI types are not supported by <code>RsyncCopier</code>. However, they can be handled
     * by an <code>rsyncCopy(...)</code> method with combinations of known URI methods. The
     * provided commons-file VFS2 library provides an abstraction between different uri's: file,
     * sftp, etc... Implementing this abstraction level requires an extra work to make sure the URI
     * contain the needed information. So far all the paths throughout the process are absolute
     * paths.
     *
     * @param sourcePath the URI to the directory to be copied. In case of remote ssh, it is
     *        necessary to declare the full path like: ssh://user:password@ip/path/to/dir or
     *        ssh://user@ip/path/to/dir. For local runs the path is specified like
     *        file:///path/to/dir. If it is relative path the URI will contain the currently working
     *        directory of the java program that executes the VFS2 method. The method throws
     *        <code>RuntimeException</code> if the URI is null or invalid. A realistic example is:
     *        ssh://user@ip/path/to/dir/*. The special symbol * copies all the content of the dir,
     *        this symbol but work if put outside of the string quotation .. connected to space.
     * @param destinationPath the URI destination to where to copy the sourcePath. It is possible to
     *        specify it as uri, i.e. host name or IP. The same rules as in
     *        <code>sourcePath</code> apply.
     * @param copyOnlyContent if true copies only the content of the file (only update missing file,
     *        but will not check if the files are up to date, besides of other limitations of the
     *        file system the <code>RsyncCopier</code>), if false put the source directory as a sub
     *        directory into the destination.
     * @throws UnsupportedOperationException the method provides also a set of cases where rsync
     *         cannot handle the operation, this exception is thrown then.
     * @throws RuntimeException the sub methods throw also <code>RuntimeException</code>
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath,
            boolean copyOnlyContent) throws UnsupportedOperationException,
            RuntimeException
    {
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, RSYNC_RETRIES_COUNT, null);
    }

    /**
     * Uses the Linux program rsync to copy selected files from remote hosts. It uses
     * the uri provided in the parameters destinationPath and sourcePath to decide if one of them is
     * a remote host. Note that currently this should only be used by copying to a local destination.
     *
     * @param sourcePath the URI to the directory to be copied. In case of remote ssh, it is
     *        necessary to declare the full path like: ssh://user:password@ip/path/to/dir or
     *        ssh://user@ip/path/to/dir. For local runs the path is specified like
     *        file:///path/to/dir. If it is relative path the URI will contain the currently working
     *        directory of the java program that executes the VFS2 method. The method throws
     *        <code>RuntimeException</code> if the URI is null or invalid. A realistic example is:
     *        ssh://user@ip/path/to/dir/*. The special symbol * copies all the content of the dir,
     *        this symbol but work if put outside of the string quotation .. connected to space.
     * @param destinationPath the URI destination to where to copy the sourcePath. It is possible to
     *        specify it as uri, i.e. host name or IP. The same rules as in
     *        <code>sourcePath</code> apply.
     * @param filesToInclude absolute, rsync-compatible paths of files/directories to copy, relative to sourcePath
     *        
     * @throws UnsupportedOperationException the method provides also a set of cases where rsync
     *         cannot handle the operation, this exception is thrown then.
     * @throws RuntimeException the sub methods throw also <code>RuntimeException</code>
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath,
            List<String> filesToInclude) throws UnsupportedOperationException,
            RuntimeException
    {
        String filesFromArg = null;
        String fileListFile = null;
        try
        {
            fileListFile = saveFileListToFile(filesToInclude);
        } catch (IOException e)
        {
            throw new RuntimeException("Failed to write rsync files-from list file", e);
        }
        // The list file holds one path per line. rsync reads the paths relative to the source, and
        // only copy-content mode is used with it.
        filesFromArg = "--files-from=" + fileListFile;

        try
        {
            rsyncCopy(sourcePath, destinationPath, true, RSYNC_RETRIES_COUNT, new String[] { filesFromArg });
        } finally
        {
            // remove the temporary list file
            new File(fileListFile).delete();
        }
    }

    private static String saveFileListToFile(List<String> filesToInclude) throws IOException
    {
        // The temporary file is created in the default temp directory with the prefix
        // rsync-files-from and the suffix list.
        Path file = Files.createTempFile("rsync-files-from", "list");

        try(PrintStream out = new PrintStream(new FileOutputStream(file.toFile())))
        {
            for(String f : filesToInclude)
            {
                out.println(f);
            }
        }

        return file.toString();
    }

    /**
     * Uses the Linux program rsync to copy directories between the local and remote hosts. It uses
     * the uri provided in the parameters destinationPath and sourcePath to decide if one of them is
     * a remote host. The method does not uses the value in parameter
     * <code>RSYNC_RETRIES_COUNT</code> since it is speicfied in the method call. The method
     * <code>RsyncCopier</code> is limited in functionality regarding supported URI types. Therefore,
     * several URI types are not supported by <code>RsyncCopier</code>. However, they can be handled
     * by an <code>rsyncCopy(...)</code> method with combinations of known URI methods. The
     * provided commons-file VFS2 library provides an abstraction between different uri's: file,
     * sftp, etc... Implementing this abstraction level requires an extra work to make sure the URI
     * contain the needed information. So far all the paths throughout the process are absolute
     * paths.
     *
     * @param sourcePath the URI to the directory to be copied. In case of remote ssh, it is
     *        necessary to declare the full path like: ssh://user:password@ip/path/to/dir or
     *        ssh://user@ip/path/to/dir. For local runs the path is specified like
     *        file:///path/to/dir. If it is relative path the URI will contain the currently working
     *        directory of the java program that executes the VFS2 method. The method throws
     *        <code>RuntimeException</code> if the URI is null or invalid. A realistic example is:
     *        ssh://user@ip/path/to/dir/*. The special symbol * copies all the content of the dir,
     *        this symbol but work if put outside of the string quotation .. connected to space.
     * @param destinationPath the URI destination to where to copy the sourcePath. It is possible to
     *        specify it as uri, i.e. host name or IP. The same rules as in
     *        <code>sourcePath</code> apply.
     * @param copyOnlyContent if true copies only the content of the file (only update missing file,
     *        but will not check if the files are up to date, besides of other limitations of the
     *        file system the <code>RsyncCopier</code>), if false put the source directory as a sub
     *        directory into the destination.
     * @param rsyncRetriesCount the number of times to try the copy operation, waiting longer after
     *        each retriable failure.
     * @throws UnsupportedOperationException the method provides also a set of cases where rsync
     *         cannot handle the operation, this exception is thrown then.
     * @throws RuntimeException the sub methods throw also <code>RuntimeException</code>
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath,
            boolean copyOnlyContent, int rsyncRetriesCount, String[] extraArgs) throws UnsupportedOperationException,
            RuntimeException
    {
        // Locality is decided once from the URI scheme, and only "file" counts as local. Every
        // other scheme is treated as remote and must resolve to a URLFileName, because the
        // branches below cast to it to build user@host.
        boolean isSourceLocal = isLocal(sourcePath);
        boolean isDestinationLocal = isLocal(destinationPath);

        RsyncCopier rsyncCopier = null;
        // --copy-links is always the first argument, and caller arguments such as --files-from
        // follow it. The null and non-null branches differ only in those appended arguments.
        if (extraArgs != null)
        {
            ArrayList<String> args = new ArrayList<String> ();
            args.add("--copy-links"); 
            args.addAll(Arrays.asList(extraArgs));
            rsyncCopier = new RsyncCopier(rsyncExecutablePath, null, false, true, args.toArray(new String[0]));
        }
        else
        {
            rsyncCopier = new RsyncCopier(rsyncExecutablePath, null, false, true, new String[]
                { "--copy-links" });
        }

        Status status = null;
        // try the rsync copy retrying times
        for (int tries = 0; tries < rsyncRetriesCount; tries++)
        {
            // Looking for options from the from-to possible cases
            if (isSourceLocal && isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    status =
                            rsyncCopier.copyContent(new File(sourcePath.getName().getPath()),
                                    new File(destinationPath.getName().getPath()));
                } else
                {
                    status =
                            rsyncCopier.copy(new File(sourcePath.getName().getPath()), new File(
                                    destinationPath.getName().getPath()));
                }
            } else if (isSourceLocal && !isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    // Remote targets are addressed as user@host built from the URI. The path part
                    // of the URI is used unchanged as the remote path.
                    status =
                            rsyncCopier.copyContentToRemote(
                                    new File(sourcePath.getName().getPath()), destinationPath
                                            .getName().getPath(), ((URLFileName) destinationPath
                                            .getName()).getUserName()
                                            + "@"
                                            + ((URLFileName) destinationPath.getName())
                                                    .getHostName(), null, null);
                } else
                {
                    status =
                            rsyncCopier.copyToRemote(new File(sourcePath.getName().getPath()),
                                    destinationPath.getName().getPath(), ((URLFileName) destinationPath
                                            .getName()).getUserName()
                                            + "@"
                                            + ((URLFileName) destinationPath.getName())
                                                    .getHostName(), null, null);
                }
            } else if (!isSourceLocal && isDestinationLocal)
            {
                if (copyOnlyContent)
                {
                    status =
                            rsyncCopier.copyContentFromRemote(sourcePath.getName().getPath(),
                                    ((URLFileName) sourcePath.getName()).getUserName()
                                            + "@"
                                            + ((URLFileName) sourcePath.getName()).getHostName(),
                                    new File(destinationPath.getName().getPath()), null, null);
                } else
                {
                    status =
                            rsyncCopier.copyFromRemote(sourcePath.getName().getPath(),
                                    ((URLFileName) sourcePath.getName()).getUserName()
                                            + "@"
                                            + ((URLFileName) sourcePath.getName()).getHostName(),
                                    new File(destinationPath.getName().getPath()), null, null);
                }
            } else if (!isSourceLocal && !isDestinationLocal)
            {
                // Both ends are remote, so the work goes to RemoteToRemoteRsyncCopier with the
                // same retry count and extra arguments. Its status is judged by the same OK or
                // RETRIABLE_ERROR rules below, and the outer loop can call it again.
                status =
                        new RemoteToRemoteRsyncCopier().copy(sourcePath, destinationPath,
                                copyOnlyContent, rsyncRetriesCount, extraArgs);
            }

            // status stays null only when rsyncRetriesCount is zero or negative. Then the loop
            // body never runs, the check after the loop skips null, and the method returns without
            // copying anything.
            if (status.getFlag() == StatusFlag.OK)
            {
                break;
            } else if (status.getFlag() == StatusFlag.RETRIABLE_ERROR)
            {
                operationLogger.warn("Failed to copy " + sourcePath.getName().getPath()
                        + " to destination " + destinationPath.getName().getPath()
                        + ". Error status flag is: " + status.getFlag()
                        + ". Error status message is: " + status.tryGetErrorMessage()
                        + ". Error suggests a retry can work, so will retry up to "
                        + (rsyncRetriesCount - (tries + 1)) + " more times.");
                // exponential backoff policy: 60000*2^tries ms, initially 1 minute
                try
                {
                    // put the thread in sleep for the calculated waiting time
                    Thread.sleep(60000 << tries);
                } catch (InterruptedException e)
                {
                    // keep the interrupt and stop retrying: the check after the loop throws
                    operationLogger.warn("Sleep wa interupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            } else
            {
                throw new RuntimeException("Failed to copy " + sourcePath.getName().getPath()
                        + " to destination " + destinationPath.getName().getPath()
                        + ". Error status flag is: " + status.getFlag()
                        + ". Error status message is: " + status.tryGetErrorMessage());
            }
        }
        // If the copy operation has failed throw the proper exception
        if (status != null && status.getFlag() != StatusFlag.OK)
        {
            throw new RuntimeException("Failed to copy " + sourcePath.getName().getPath()
                    + " to destination " + destinationPath.getName().getPath()
                    + ". Error status flag is: " + status.getFlag()
                    + ". Error status message is: " + status.tryGetErrorMessage());
        }

    }

    /**
     * Uses the Linux program rsync to copy directories between the local and remote hosts. It uses
     * the uri provided in the parameters destinationPath and sourcePath to decide if one of them is
     * a remote host. It provides a convenient method using <code>RSYNC_RETRIES_COUNT</code> for
     * retrying the rsync operation in case it fails.
     * 
     * @param sourcePath the URI to the directory to be copied. In case of remote ssh, it is
     *        necessary to declare the full path like: ssh://user:password@ip/path/to/dir or
     *        ssh://user@ip/path/to/dir. For local runs the path is specified like
     *        file:///path/to/dir. If it is relative path the URI will contain the currently working
     *        directory of the java program that executes the VFS2 method. The method throws
     *        <code>RuntimeException</code> if the URI is null or invalid. A realistic example is:
     *        ssh://user@ip/path/to/dir/*. The special symbol * copies all the content of the dir,
     *        this symbol but work if put outside of the string quotation .. connected to space.
     * @param destinationPath the URI destination to where to copy the sourcePath. It is possible to
     *        specify it as uri, i.e. host name or IP. The same rules as in
     *        <code>sourcePath</code> apply.
     * @param copyOnlyContent if true copies only the content of the file (only update missing file,
     *        but will not check if the files are up to date, besides of other limitations of the
     *        file system the <code>RsyncCopier</code>), if false put the source directory as a sub
     *        directory into the destination.
     * @param removeSourcePath a boolean value to check if it is necessary to delete the source path
     *        for the rsync copy, once it is successfully copied.
     * @throws UnsupportedOperationException the method provides also a set of cases where rsync
     *         cannot handle the operation, this exception is thrown then.
     * @throws FileSystemException the VFS2 stuff can throw <code>FileSystemException</code>
     * @throws RuntimeException the sub methods throw also <code>RuntimeException</code>
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath,
            boolean copyOnlyContent, boolean removeSourcePath)
            throws UnsupportedOperationException, FileSystemException, RuntimeException
    {
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, removeSourcePath,
                RSYNC_RETRIES_COUNT);
    }

    /**
     * Uses the Linux program rsync to copy directories between the local and remote hosts. It uses
     * the uri provided in the parameters destinationPath and sourcePath to decide if one of them is
     * a remote host. The method does not uses the value in parameter
     * <code>RSYNC_RETRIES_COUNT</code> since it is specified in the method call.
     * 
     * @param sourcePath the URI to the directory to be copied. In case of remote ssh, it is
     *        necessary to declare the full path like: ssh://user:password@ip/path/to/dir or
     *        ssh://user@ip/path/to/dir. For local runs the path is specified like
     *        file:///path/to/dir. If it is relative path the URI will contain the currently working
     *        directory of the java program that executes the VFS2 method. The method throws
     *        <code>RuntimeException</code> if the URI is null or invalid. A realistic example is:
     *        ssh://user@ip/path/to/dir/*. The special symbol * copies all the content of the dir,
     *        this symbol but work if put outside of the string quotation .. connected to space.
     * @param destinationPath the URI destination to where to copy the sourcePath. It is possible to
     *        specify it as uri, i.e. host name or IP. The same rules as in
     *        <code>sourcePath</code> apply.
     * @param copyOnlyContent if true copies only the content of the file (only update missing file,
     *        but will not check if the files are up to date, besides of other limitations of the
     *        file system the <code>RsyncCopier</code>), if false put the source directory as a sub
     *        directory into the destination.
     * @param removeSourcePath a boolean value to check if it is necessary to delete the source path
     *        for the rsync copy, once it is successfully copied.
     * @param rsyncRetriesCount the number of times to try the copy operation.
     * @throws UnsupportedOperationException the method provides also a set of cases where rsync
     *         cannot handle the operation, this exception is thrown then.
     * @throws RuntimeException the sub methods throw also <code>RuntimeException</code>
     * @throws <code>FileSystemException</code> for invalid destination/source paths
     */
    public static void rsyncCopy(FileObject sourcePath, FileObject destinationPath,
            boolean copyOnlyContent, boolean removeSourcePath, int rsyncRetriesCount)
            throws UnsupportedOperationException, RuntimeException, FileSystemException
    {
        // The source is deleted only after the copy returned without throwing. A failed copy never
        // reaches deleteAll.
        rsyncCopy(sourcePath, destinationPath, copyOnlyContent, rsyncRetriesCount, null);
        if (removeSourcePath)
        {
            deleteAll(sourcePath);
        }
    }

    /**
     * The operation is performed within the same file system. Moves a directory recursively by
     * creating the new directory and moving each file separately.
     * 
     * @param originalDir original <code>FileObject</code> to be moved.
     * @param newParent new parent <code>FileObject</code>.
     * @throws IOException if a file could not be moved.
     */
    public static void moveDirectory(FileObject originalDir, FileObject newParent)
            throws IOException
    {
        // newDir is the new location of the dir, a VFS object resolved to a given path
        FileObject newDir = newParent.resolveFile(originalDir.getName().getBaseName());
        // The target folder is created first, and files are moved one by one. Subfolders recurse
        // into the new folder, so the original directory tree is left behind with its folders
        // emptied but not deleted.
        newDir.createFolder();

        for (FileObject file : getAllFilesFromDirectory(originalDir))
        {
            if (file.getType() == FileType.FOLDER)
            {
                // call recursively on it's component
                moveDirectory(file, newDir);
            } else
            {
                // delegate the call to the patched method
                FileUtils.patchedVFSMoveTo(
                        file,
                        newDir.resolveFile(file.getName().getBaseName()));
            }
        }
    }

    /**
     * Moves a file object. When the destination is a <code>DecoratedFileObject</code>, the move is
     * performed on the decorated (underlying) file objects of source and destination.
     * 
     * @param src file object to be moved.
     * @param dst destination file object.
     * @throws FileSystemException the method can throw <code>FileSystemException</code> the same way
     *         as the original <code>VFS2</code> method.
     */
    public static void patchedVFSMoveTo(FileObject src, FileObject dst) throws FileSystemException
    {
        // When dst is a DecoratedFileObject, src is cast as well, so src must also be decorated or
        // a ClassCastException follows. The move then runs on the underlying objects of both.
        if (dst instanceof DecoratedFileObject)
        {
            // call the original move
            dst = ((DecoratedFileObject) dst).getDecoratedFileObject();
            ((DecoratedFileObject) src).getDecoratedFileObject().moveTo(dst);
        } else
        {
            // there should be no problem call it in the usual manner
            src.moveTo(dst);
        }
    }

    /**
     * Check if the scheme of the provided VFS2 uri is file.
     * 
     * @param path <code>FileObject</code> for which the URI must be checked.
     * @return true it belongs to the file scheme.
     */
    public static boolean isLocal(FileObject path)
    {
        return path.getName().getScheme().equals(FILE_URI_SCHEME);
    }

    /**
     * Deletes a file, or a directory with all its content, on a local or remote vfs2 FileObject.
     * Files are deleted with <code>FileObject.delete()</code>, folders with a local or remote
     * rm -fr.
     * 
     * @param path <code>FileObject</code> to be deleted.
     */
    public static void deleteAll(FileObject path) throws FileSystemException
    {
        if (path == null)
        {
            throw new FileSystemException("The provided parameter path is null");
        }
        // Types other than FILE or FOLDER, including IMAGINARY for a missing path, are silently
        // ignored.
        if (path.getType() == FileType.FILE)
        {
            path.delete();
        } else if (path.getType() == FileType.FOLDER)
        {
            deleteDirectory(path);
        }
    }

    /**
     * Deletes a local or remote vfs2 directory with all its content using the operating system
     * command rm -fr.
     * 
     * @param directory <code>FileObject</code> directory to be deleted.
     */
    public static void deleteDirectory(FileObject directory) throws FileSystemException
    {
        try
        {
            if (isLocal(directory))
            {
                // Locally, rm gets the path as its own argument with no shell. Remotely, the path
                // is shell-quoted inside one command string.
                String[] cmd = new String[]
                    { "rm", "-fr", directory.getName().getPath() };
                runLocalCommand(cmd);
            } else
            {
                String cmd = "rm -fr " + quoteForShell(directory.getName().getPath());
                runRemoteCommandOnHost(cmd, new URI(directory.getName().getURI()));
            }
        } catch (Exception e)
        {
            operationLogger.error("Cannot delete path: ", e);
            throw new FileSystemException(e);
        }
    }

    /**
     * Checks if a directory provided with <code>FileObject</code> object is valid and if it exists.
     * 
     * @param directory <code>FileObject</code> to be checked.
     * @throws FileSystemException if the directory provided is null, does not exist or is not a
     *         directory.
     */
    public static void validateDirectory(FileObject directory) throws FileSystemException
    {
        if (directory == null)
        {
            operationLogger.error("The parameter provided directory object is null.");
            throw new FileSystemException(
                    "The parameter provided directory object is null.");
        }

        try
        {
            // Both checks throw FileSystemException, which the catch below wraps again. Callers
            // therefore see an outer "Exception thrown while checking" message, and the error is
            // logged twice.
            if (!directory.exists())
            {
                operationLogger.error("Error with file object [" + directory
                        + "] as it does not exist.");
                throw new FileSystemException("Error with file object [" + directory
                        + "] as it does not exist.");
            }
            if (!directory.getType().equals(FileType.FOLDER))
            {
                operationLogger.error("Error with file object [" + directory
                        + "] as it is not a directory. Detected type: " + directory.getType());
                throw new FileSystemException("Error with file object [" + directory
                        + "] as it is not a directory." + "Detected type: " + directory.getType());
            }
        } catch (FileSystemException e)
        {
            operationLogger.error("Exception thrown while checking existence and type of file object ["
                    + directory + "]", e);
            throw new FileSystemException(
                    "Exception thrown while checking existence and type of file object ["
                            + directory + "]", e);
        }

    }

    /**
     * Resolves the input directories. If they do not exists, except if the flag is false, a new
     * directory is created and a <code>FileSystemException</code> is thrown if the directory could
     * not be created. Relative paths from the local file system are resolved to an absolute path.
     * 
     * @param dirPath String representing a directory.
     * @param createIfNotExist creates the input directory if it does not exist.
     * @return <code>FileObject</code> of <code>FileType.FOLDER</code> or
     *         <code>FileType.IMAGINARY</code>.
     */
    public static FileObject resolveDirectory(String dirPath, boolean createIfNotExist)
            throws FileSystemException
    {
        FileObject newDirectory = fsManager.resolveFile(getAbsolutePath(dirPath), fsOptions);

        // Creation is attempted only when asked for. Without creation a missing path is returned
        // as IMAGINARY, which the type check below accepts.
        if (createIfNotExist && !newDirectory.exists())
        {
            newDirectory.createFolder();
            if (!newDirectory.exists())
            {
                operationLogger.error("Error with directory [" + newDirectory.getName().getURI()
                        + "], it could not be created.");
                throw new FileSystemException("Error with directory [" + newDirectory.getName()
                        .getURI() + "], it could not be created.");
            } else
            {
                operationLogger.debug("The directory [" + newDirectory.getName().getURI()
                        + "], has been created.");
            }
        }

        if (newDirectory.getType() != FileType.FOLDER
                && newDirectory.getType() != FileType.IMAGINARY)
        {
            operationLogger.error("Error with directory [" + newDirectory.getName().getURI()
                    + "], not a FOLDER or IMAGINARY type.");
            throw new FileSystemException("Error with directory [" + newDirectory.getName()
                    .getURI() + "], not a FOLDER or IMAGINARY type.");
        }

        return newDirectory;
    }

    /**
     * Resolves the input file. If it does not exists, except if the flag is false, a new file is
     * created and a <code>FileSystemException</code> is thrown if the file could not be created.
     * Relative paths from the local file system are resolved to an absolute path.
     *
     * @param filePath String representing a file.
     * @param createIfNotExist creates the input file if it does not exist.
     * @return <code>FileObject</code> of <code>FileType.FILE</code> or
     *         <code>FileType.IMAGINARY</code>. Cannot be <code>null</code>.
     * @throws <code>FileSystemException</code> if the file type is not
     *         <code>FileType.FILE</code> or <code>FileType.IMAGINARY</code> or it has not been
     *         created.
     */
    public static FileObject resolveFile(String filePath, boolean createIfNotExist)
            throws FileSystemException
    {
        FileObject newFile = fsManager.resolveFile(getAbsolutePath(filePath), fsOptions);

        if (createIfNotExist && !newFile.exists())
        {
            newFile.createFile();
            if (!newFile.exists())
            {
                operationLogger.error("Error with file [" + newFile.getName().getURI()
                        + "], it could not be created.");
                throw new FileSystemException("Error with file [" + newFile.getName().getURI()
                        + "], it could not be created.");
            } else
            {
                operationLogger.debug("The file [" + newFile.getName().getURI()
                        + "], has been created.");
            }
        }

        if (newFile.getType() != FileType.FILE && newFile.getType() != FileType.IMAGINARY)
        {
            operationLogger.error("Error with file [" + newFile.getName().getURI()
                    + "], not a FILE or IMAGINARY type.");
            throw new FileSystemException("Error with file [" + newFile.getName().getURI()
                    + "], not a FILE or IMAGINARY type.");
        }

        return newFile;
    }

    /**
     * Resolves the input file. It relies in the method <code>resolveFile(...)</code> with the flag
     * set to false, i.e. <code>resolveFile(..., false)</code> to use this version. This is a proper
     * method for <code>createIfNotExist=false</code>.
     *
     * @param filePath String representing a file.
     * @return <code>FileObject</code> of <code>FileType.FILE</code> or
     *         <code>FileType.IMAGINARY</code>. Cannot be <code>null</code>.
     * @throws <code>FileSystemException</code> if the file type is not
     *         <code>FileType.FILE</code> or <code>FileType.IMAGINARY</code>.
     */
    public static FileObject resolveFile(String filePath) throws FileSystemException
    {
        return resolveFile(filePath, false);
    }

    /**
     * Resolves the input path. If it does not exist and the flag is true, creation is attempted
     * and a <code>FileSystemException</code> is thrown if the path could not be created.
     * Relative paths from the local file system are resolved to an absolute path.
     * 
     * @param path String representing a file or directory.
     * @param create creates the input path as a directory if it does not exist.
     * @return the resolved <code>FileObject</code>.
     * @throws <code>FileSystemException</code> if the path is null or could not be created.
     */
    public static FileObject resolvePath(String path, boolean create) throws FileSystemException
    {
        if (path == null)
        {
            operationLogger.error("The path could not be resolved since it is null");
            throw new FileSystemException("The path could not be resolved since it is null");
        }

        FileObject pathObject = fsManager.resolveFile(getAbsolutePath(path), fsOptions);

        if (create && !pathObject.exists())
        {
            // A path that does not exist resolves as IMAGINARY and is created as a directory.
            if (pathObject.getType() == FileType.FILE)
            {
                pathObject.createFile();
                if (!pathObject.exists())
                {
                    operationLogger.error("Error with file [" + pathObject.getName().getURI()
                            + "], it could not be created.");
                    throw new FileSystemException("Error with file [" + pathObject.getName()
                            .getURI() + "], it could not be created.");
                } else
                {
                    operationLogger.debug("The file [" + pathObject.getName().getURI()
                            + "], has been created.");
                }
            } else if (pathObject.getType() == FileType.FOLDER
                    || pathObject.getType() == FileType.IMAGINARY)
            {
                pathObject.createFolder();
                if (!pathObject.exists())
                {
                    operationLogger.error("Error with directory [" + pathObject.getName().getURI()
                            + "], it could not be created.");
                    throw new FileSystemException("Error with directory [" + pathObject.getName()
                            .getURI() + "], it could not be created.");
                } else
                {
                    operationLogger.debug("The directory [" + pathObject.getName().getURI()
                            + "], has been created.");
                }
            } else
            {
                operationLogger.error("Error with path [" + pathObject.getName().getURI()
                        + "], not a FILE or FOLDER type. It could not be created.");
                throw new FileSystemException("Error with directory [" + pathObject.getName()
                        .getURI() + "], not a FILE or FOLDER type. It could not be created..");
            }
        }

        return pathObject;
    }

    /**
     * Resolves the input path. It relies in the method <code>resolvePath(...)</code> with the flag
     * set to false, i.e. <code>resolvePath(..., false)</code> to use this version.
     *
     * @param path String representing a file or directory.
     * @return the resolved <code>FileObject</code>.
     * @throws <code>FileSystemException</code> if the path is null or cannot be resolved.
     */
    public static FileObject resolvePath(String path) throws FileSystemException
    {
        return resolvePath(path, false);
    }

    private static String getAbsolutePath(String path)
    {
        if (path == null)
        {
            operationLogger.error("Absolute path cannot be created as the path is null");
            throw new IllegalArgumentException(
                    "Absolute path cannot be created as the path is null");
        }

        // if it is a local path
        if (!path.contains("://"))
        {
            return new File(path).getAbsolutePath();
        }

        return path;
    }

    /**
     * Return number of files in a given directory.
     * 
     * @param directory whit an ending / to operate on the CONTENT of a directory or without
     *        trailing / to operate on the directory itself. The listing will just list one element
     *        in the case you operate on directory itself
     * @param regex the regular expression to be matched.
     * @param isCaseSensitive if the matching should be case sensitive
     * @return the number of files
     * @throws <code>FileSystemException</code> for invalid regex, directory and other hidden
     *         exceptions with flaky network connection
     */
    public static int getNbFilesInDirectoryMatchingRegex(String regex, FileObject directory,
            boolean isCaseSensitive) throws FileSystemException
    {
        FileObject[] filesInDirectory = null;

        // Any path segment with an HDF5 extension routes the count through dirh5 instead of a VFS
        // directory search.
        if (isHDF5Container(directory))
        {
            FileObject hdf5Container = directory;
            filesInDirectory =
                    getFilesFromHDF5MatchingRegex(regex, hdf5Container, directory,
                            isCaseSensitive);

            // some solutions of HDF5 files find themselves in a subdirectory
            // something like /wp5/MyData1/microdata/dead1.h5ar/MyData1/filename.dat
            // where a regexp "*.dat" should be entered, although the right thing is probably */filename.dat
            // or maybe dead1.h5ar/MyData1/filename.dat
            if (filesInDirectory.length == 0)
            {
                // test if our files are in subdirectories
                FileObject[] anyFilesInDirectory =
                        getFilesFromHDF5MatchingRegex(".*", hdf5Container, directory,
                                isCaseSensitive);

                // we want the root to have exactly one subdirectory - since this is a scenario
                // where there is one single wrapping directory -- MyData1 in the example above
                if (anyFilesInDirectory.length != 1)
                {
                    throw new FileSystemException("HDF5 container '"
                            + hdf5Container
                            + "' has "
                            + anyFilesInDirectory.length
                            + " entries in the root directory, this is currently not supported in BeeWM.");
                }

                // now on the first entry in that wrapping directory
                // giving the example above will search in MyData1 on the fictive path dead1.h5ar/MyData
                filesInDirectory =
                        getFilesFromHDF5MatchingRegex(regex, hdf5Container, anyFilesInDirectory[0],
                                isCaseSensitive);

                operationLogger.warn("The root of the container had no files matching regexp '"
                        + regex + "'. Will try to find files in the first subdirectory "
                        + anyFilesInDirectory[0].toString()
                        + ". PLEASE REVISE the subdirectory pattern '" + regex + "'.");
            }
        } else
        {
            filesInDirectory =
                    getFilesFromDirectoryMatchingRegex(regex, directory, isCaseSensitive);
        }

        // filesInDirectory is never null on the paths above, so this else branch is only a guard.
        if (filesInDirectory != null)
        {
            return filesInDirectory.length;
        } else
        {
            throw new FileSystemException("Error while accessing the directory '" + directory + "'");
        }

    }

    /**
     * Returns the content of a provided file as a <code>String</code>.
     * 
     * @param file contains the information needed to construct the <code>String</code> to be
     *        returned.
     * @return the content of file contained in <code>file</code>, each line followed by the
     *         system line separator. If the file is empty <code>""</code> is returned.
     * @throws IOException an <code>IOException</code> is thrown if the file could not be read.
     */
    public static String getStringContentFromFile(FileObject file) throws IOException
    {
        if (file == null)
        {
            operationLogger.error("The provided file is null");
            throw new IllegalArgumentException("The provided parameter file is null");
        }
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream is = file.getContent().getInputStream())
        {
            // Bytes are decoded with the platform default charset, unlike writeTextFile, which
            // writes UTF-8.
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            // The platform line separator is appended after every line, including the last. A
            // non-empty file therefore always ends with a separator, and an empty file returns "".
            String ls = System.getProperty("line.separator");

            // read line by line into the buffer
            while ((line = br.readLine()) != null)
            {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
        } catch (IOException e)
        {
            operationLogger.error("Exception occurred while reading line by line file " + file, e);
            throw e;
        }

        return stringBuilder.toString();
    }
    
    /**
     * Writes a stream to a file in a provided directory.
     * @param filename name of the new file.
     * @param directory directory wherein to write the file.
     * @param from stream with the contents to be written in the file.
     * @throws IOException if it could not write the file.
     */
    public static void writeStream(String filename, FileObject directory, InputStream from)
            throws IOException
    {
        // create the directory if it doesn't exist
        try
        {
            if (!directory.exists())
            {
                directory.createFolder();
                operationLogger.debug("New directory successfully created: '{}'.",
                        directory.getName().getURI());
            }
        } catch (FileSystemException e)
        {
            throw new FileSystemException("Error while writing text file '" + filename
                    + "': could not access / create directory '"
                    + directory.getName().getURI() + "'.", e);
        }

        FileObject newFile = null;
        try
        {
            // The target folder is created first if missing. The output stream is finished by
            // closing the file object, also on an error, which is how VFS releases the content.
            newFile = directory.resolveFile(filename);
            newFile.createFile();
            operationLogger.trace("New file successfully created: '" + newFile.getName().getURI() + "'");

            // check the content and its output stream for null before writing
            FileContent content = newFile.getContent();
            if (content == null)
            {
                throw new FileSystemException("The content of the file '" + filename
                        + "' is null");
            }

            OutputStream outputStream = content.getOutputStream();
            if (outputStream == null)
            {
                throw new FileSystemException("The output stream from the file '" + filename
                        + "' is null");
            }

            IOUtils.copy(from, outputStream);
            outputStream.flush();
        } catch (IOException e)
        {
            throw new IOException("Error while creating text file '" + filename
                    + "' in directory '" + directory.getName().getURI() + "'.", e);
        } finally
        {
            if (newFile != null)
            {
                newFile.close();
            }
        }
    }

    /**
     * Writes to a file its content included in provided text. The file extension has to be included
     * in the parameter <code>filename</code>, e.g. <code>filename.extension</code>.
     * @param filename name of the new file.
     * @param directory directory wherein to write the file.
     * @param text with the content of the file.
     * @throws IOException if it could not write the file.
     */
    public static void writeTextFile(String filename, FileObject directory, String text)
            throws IOException
    {
        if (directory == null || text == null)
        {
            throw new FileSystemException("The provided parameter directory or text is null");
        }

        // Text is always written as UTF-8, whatever the platform default is.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeStream(filename, directory, new ByteArrayInputStream(bytes));
    }
    
    /**
     * Writes a properties file including optional comments.
     * @param file path to the new properties file.
     * @param properties to the saved into the new properties file.
     * @param comments to include before the properties, may be <code>null</code>.
     * @return <code>true</code> if the file was successfully created and written,
     * <code>false</code> otherwise.
     */
    public static boolean writePropertiesFile(Path file, Properties properties, String comments)
    {
        // CREATE_NEW makes an existing file fail with an IOException, which is reported as false
        // instead of being overwritten.
        try (OutputStream outputStream =
                new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)))
        {
            properties.store(outputStream, comments);
            return true;
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException
                | SecurityException e)
        {
            operationLogger.error("Error while creating or writing properties file {}",
                    file, e);
            return false;
        }
    }

    /**
     * Reads a properties file.
     * @param file a path to the properties file.
     * @return an object <code>Properties</code> with the information in the file <code>file</code>,
     * or <code>null</code> if there was any error while reading the file.
     */
    public static Properties readPropertiesFile(Path file)
    {
        Properties properties = new Properties();

        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(file)))
        {
            properties.load(inputStream);
        } catch (IOException e)
        {
            operationLogger.error("Error while reading properties '{}'", file, e);
            return null;
        }

        return properties;
    }

    /**
     * Writes a properties file including optional comments.
     * @param file where to save the new properties file.
     * @param properties to the saved into the new properties file.
     * @param comments to include before the properties, may be <code>null</code>.
     * @throws IOException if it could not create a new file or it already exists.
     */
    public static void writePropertiesFile(FileObject file, Properties properties,
            String comments) throws IOException
    {
        // An existing file is refused so that stored properties never overwrite it.
        if (file.exists())
        {
            operationLogger.error("The properties file '{}' could not be created because it already exists.",
                    file.getName().getPath());
            throw new IOException("The properties file '"
                    + file.getName().getPath()
                    + "' could not be created because it already exists.");
        }

        // The output stream is not closed directly; it is released through file.close(), also
        // when storing fails.
        try
        {
            properties.store(file.getContent().getOutputStream(), comments);
        } finally
        {
            file.close();
        }
    }

    /**
     * Reads a properties file.
     * @param file a path to the properties file.
     * @return an object <code>Properties</code> with the information in the file <code>file</code>,
     * or <code>null</code> if there was any error while reading the file.
     */
    public static Properties readPropertiesFile(FileObject file)
    {
        Properties properties = new Properties();
        try (InputStream inputStream = file.getContent().getInputStream())
        {
            properties.load(inputStream);
        } catch (IOException|NullPointerException e)
        {
            operationLogger.error("Error while reading properties file '{}'.", file, e);
            return null;
        }

        return properties;
    }

    /**
     * Sets permission to an input file or a whole directory tree.
     * @param file <code>FileObject</code> whose permission is set.
     * @param permission to be set, e.g. "u+x" or "0744".
     * @throws <code>FileSystemException</code> if the file is null or the type of the
     *         <code>FileObject</code> is not FOLDER, nor FILE, any of the errors from the methods
     *         <code>grantPermissionLocally(...)</code> or <code>grantPermissionRemotely(...)</code>
     */
    public static void grantPermission(FileObject file, String permission) throws Exception
    {
        if (file == null)
        {
            throw new FileSystemException("The provided parameter file is null.");
        }

        if (isLocal(file))
        {
            grantPermissionLocally(file, permission);
        } else
        {
            grantPermissionRemotely(file, permission);
        }
    }

    private static void grantPermissionRemotely(FileObject file, String permission)
            throws FileSystemException, Exception, URISyntaxException
    {
        String cmd;
        if (file.getType() == FileType.FOLDER)
        {
            // Folders are changed recursively with -R, while a single file gets plain chmod. The
            // permission string is inserted unquoted, so it must be a simple mode such as u+x or
            // 0744.
            cmd = "chmod -R " + permission + " " + quoteForShell(file.getName().getPath());
        } else if (file.getType() == FileType.FILE)
        {
            cmd = "chmod " + permission + " " + quoteForShell(file.getName().getPath());
        } else
        {
            throw new FileSystemException("The execute permission could not be set because"
                    + " the type of the FileObject is neither"
                    + " FOLDER nor FILE but " + file.getType());
        }

        runRemoteCommandOnHost(cmd, new URI(file.getName().getURI()));
    }

    private static void grantPermissionLocally(FileObject file, String permission)
            throws FileSystemException, Exception
    {
        String[] cmd = null;
        if (file.getType() == FileType.FOLDER)
        {
            cmd = new String[]
                { "chmod", "-R", permission, file.getName().getPath() };
        } else if (file.getType() == FileType.FILE)
        {
            cmd = new String[]
                { "chmod", permission, file.getName().getPath() };
        } else
        {
            throw new FileSystemException("The execute permission could not be set because"
                    + " the type of the FileObject is neither"
                    + " FOLDER nor FILE but " + file.getType());
        }

        runLocalCommand(cmd);
    }

    /**
     * Sets execute permission to an input file or a whole directory tree.
     * @param file <code>FileObject</code> whose permission is set.
     * @throws <code>FileSystemException</code> if the file is null or the type of the
     *         <code>FileObject</code> is not FOLDER, nor FILE, any of the errors from the methods
     *         <code>grantPermissionLocally(...)</code> or <code>grantPermissionRemotely(...)</code>
     */
    public static void grantExecutePermission(FileObject file) throws Exception
    {
        // Only the owner gets execute permission. On a folder it is applied recursively.
        grantPermission(file, "u+x");
    }

    public static void setWritable(Path destination) throws IOException
    {
        setWritable(destination.toFile());
    }

    public static void setWritable(File file) throws IOException
    {
        // setWritable(true, false) grants write access to all users, not only the owner.
        // Directories are changed before their children, recursively.
        if (!file.setWritable(true, false))
        {
            throw new IOException("write permission cannot be set for " + file.toString());
        }

        if (file.isDirectory())
        {
            for (File f : file.listFiles())
            {
                setWritable(f);
            }
        }
    }

    public static boolean isHDF5Container(FileObject file) throws FileSystemException
    {
        // Checking each part of the /../../ to see if there is a h5 archive name
        // This will accept paths like x.h5ar/y.h5ar/subfolder/u.txt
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
     * Performs a GREP-like search for a submitted regex inside a text file.
     * 
     * @param contentFile file to search in.
     * @param searchRegex reg ex to search for.
     * @return the total number of matching lines.
     */
    public static int grep(FileObject contentFile, String searchRegex)
    {
        Profile profile = null;

        // set the profile
        if (isLocal(contentFile))
        {
            // The local path is wrapped in single quotes for the grep command line. Embedded
            // quotes are not escaped, unlike quoteForShell.
            profile = ProfileBuilder.newBuilder().name("profile")
                    .filePath("'" + contentFile.getName().getPath() + "'").onLocalhost().build();
        } else
        {
            // URI format: ssh://user@host/path/to/file
            String host = contentFile.toString().split("@")[1].split("/")[0];
            String user = contentFile.toString().split("@")[0].split("://")[1];
            operationLogger.debug("remote grep host: " + host + " user: " + user);

            // The remote grep always authenticates with the private key at ~/.ssh/id_rsa, taken
            // from user.home at class load.
            profile = ProfileBuilder.newBuilder().name("remoteprofile")
                    .filePath(contentFile.getName().getPath()).onRemotehost(host)
                    .userAuthPrivateKeyLocation(DEFAULT_PRIVATE_KEY_LOCATION)
                    .withUser(user).build();
        }

        // perform the grep
        GrepResults results =
                Grep4j.grep(Grep4j.regularExpression(searchRegex), Dictionary.on(profile));
        // return total lines occurrences
        return results.totalLines();
    }

    /**
     * Creates a script that creates symlinks, one per line, with the format <code>ln -s -f
     * '$src' '$dst' || exit 1</code>, and grants it execute permission, whether the directory is
     * local or remote.
     * @param scriptFilename name of the script file to be created.
     * @param directory where to create the script
     * @param symlinks a <code>String</code> matrix with the source and destination for the desired
     *        symlink. In each row the source in the first column and the destination in the second.
     * @throws Exception if any exception thrown on the way.
     */
    public static void createSymlinksScript(String scriptFilename, FileObject directory,
            String[][] symlinks) throws Exception
    {
        StringBuilder cmdLines = new StringBuilder();
        cmdLines.append("#!/bin/bash\n\n");

        for (int i = 0; i < symlinks.length; i++)
        {
            // Each row must hold at least a source and a destination. "ln -s -f" replaces an
            // existing link, and "|| exit 1" stops the script at the first link that fails.
            cmdLines.append("ln -s -f " + quoteForShell(symlinks[i][0]) + " "
                    + quoteForShell(symlinks[i][1]) + " || exit 1\n");
        }

        try
        {
            writeTextFile(scriptFilename, directory, cmdLines.toString());
        } catch (IOException e)
        {
            throw new Exception("Error while trying to create new text file '"
                    + scriptFilename + "' in directory '" + directory.getName().getURI() + "'.",
                    e);
        }

        try
        {
            // grant execute permission on the script, locally or remotely
            grantExecutePermission(directory.resolveFile(scriptFilename));
        } catch (Exception e)
        {
            throw new Exception("Error while trying to grant execute permission to the file '"
                    + scriptFilename + "' in directory '" + directory.getName().getURI() + "'.", e);
        }
    }

    public static long getFreeSpace(FileObject path) throws Exception
    {
        SSHService.CommandExecutionResult commandExecutionResult = null;
        if (isLocal(path))
        {
            // space in kB
            String[] cmd = new String[]
                { "df", "-k", path.getName().getPath() };
            commandExecutionResult = FileUtils.runLocalCommand(cmd);
        } else
        {
            // space in kB
            String cmd = "df -k " + quoteForShell(path.getName().getPath());
            commandExecutionResult =
                    FileUtils.runRemoteCommandOnHost(cmd, new URI(path.getName().getURI()));
        }

        // take the free space from the 2nd line
        if (commandExecutionResult.getExitCode() != 0)
        {
            throw new Exception("Error while executing command 'df -k' on path '"
                    + path.getName().getURI() + "'." + " It returned exit code '"
                    + commandExecutionResult.getExitCode() + "'," + " stdout '"
                    + commandExecutionResult.getStdOut() + "'" + " and stderr '"
                    + commandExecutionResult.getStdErr() + "'.");
        } else
        {
            StringTokenizer stdOut = new StringTokenizer(commandExecutionResult.getStdOut(), "\n");
            int stdOutLineCount = stdOut.countTokens();
            if (stdOutLineCount < 2)
            {
                throw new IOException(
                        "Command line 'df -k' did not return info as"
                                + " expected for path '" + path.getName().getURI() + "'."
                                + " The response was '" + commandExecutionResult.getStdOut()
                                + "'.");
            }

            // ignore first line
            stdOut.nextToken();
            StringTokenizer targetLine = new StringTokenizer(stdOut.nextToken(), " ");

            // ignore next three tokens
            if (targetLine.countTokens() < 4)
            {
                // df may print a long file system name on its own line and the numbers on the
                // next one: if we have only one token and there are other lines left, read the
                // next line and continue from there
                if (targetLine.countTokens() == 1 && stdOutLineCount >= 3)
                {
                    targetLine = new StringTokenizer(stdOut.nextToken(), " ");
                } else
                {
                    throw new IOException(
                            "Command line 'df -k' did not return"
                                    + " data as expected for path '"
                                    + path.getName().getURI()
                                    + "'. Please, check if this path is valid.");
                }
            } else
            {
                targetLine.nextToken();
            }
            targetLine.nextToken();
            targetLine.nextToken();

            try
            {
                // The value is in kilobytes because of -k. Callers get kB, not bytes.
                long kilobytes = Long.parseLong(targetLine.nextToken());
                if (kilobytes < 0)
                {
                    throw new IOException(
                            "Command line 'df -k'  did not find free space in response"
                                    + " for path '" + path.getName().getURI()
                                    + "'. Please, check if this path is valid.");
                }
                operationLogger.debug("The free space calcuated with the command 'df -k'  is {} kB.",
                        kilobytes);
                return kilobytes;
            } catch (NumberFormatException e)
            {
                throw new IOException("Command line 'df -k'  did not return"
                        + " numeric data as expected for path '" + path.getName().getURI()
                        + "'. Please, check if this path is valid.", e);
            }
        }
    }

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
            String[] cmd = new String[]
                { "du", "-s", path.getName().getPath() };
            commandExecutionResult = FileUtils.runLocalCommand(cmd);
        } else
        {
            String cmd = "du -s " + quoteForShell(path.getName().getPath());
            commandExecutionResult =
                    FileUtils.runRemoteCommandOnHost(cmd, new URI(path.getName().getRootURI()));
        }

        // take the space usage from the 1st line
        if (commandExecutionResult.getExitCode() != 0)
        {
            throw new Exception("Error while executing command 'du -s' on path '"
                    + path.getName().getURI() + "'." + " It returned exit code '"
                    + commandExecutionResult.getExitCode() + "'," + " stdout '"
                    + commandExecutionResult.getStdOut() + "'" + " and stderr '"
                    + commandExecutionResult.getStdErr() + "'.");
        } else
        {
            StringTokenizer stdOut = new StringTokenizer(commandExecutionResult.getStdOut(), "\n");

            if (stdOut.countTokens() < 1)
            {
                throw new IOException("Command line 'du -s' did not return info as"
                        + " expected for path '" + path.getName().getURI() + "'."
                        + " The response was '" + commandExecutionResult.getStdOut() + "'.");
            }

            // du -s prints "<kB>\t<path>" on its first line, and the first whitespace token is the
            // size in kB. For example, "2048\t/data" gives 2048.
            StringTokenizer targetLine = new StringTokenizer(stdOut.nextToken());

            try
            {
                long kilobytes = Long.parseLong(targetLine.nextToken());
                if (kilobytes < 0)
                {
                    throw new IOException(
                            "Command line 'du -s' did not find directory's space "
                                    + "usage in response" + " for path '"
                                    + path.getName().getURI()
                                    + "'. Please, check if this path is valid.");
                }
                return kilobytes;
            } catch (NumberFormatException e)
            {
                throw new IOException(
                        "Command line 'du -s' did not return" + " numeric data as expected for "
                                + "path '" + path.getName().getURI()
                                + "'. Please, check if this path is valid.", e);
            }

        }
    }

    /**
     * Calculate the total number of bytes of a provided directory. This is a recursive method.
     * 
     * @param directory <code>FileObject</code> of type <code>FileType.FOLDER</code> to calculate
     *        its size
     * @return the bytes of the directory.
     * @throws FileSystemException if the directory or its children cannot be accessed.
     */
    public static long getDirectorySize(FileObject directory) throws FileSystemException
    {
        long size = 0;
        for (FileObject child : directory.getChildren())
        {
            // Only FILE and FOLDER children count, and the result is the sum of content sizes in
            // bytes.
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
     * Changes the last modified time of a file or directory to the current system time, equivalent
     * to the command line 'touch'. If setting the time fails but the last modified time read back
     * is not older than the previous one, the operation is still considered successful; all other
     * failures result in throwing the exception.
     * 
     * @param fileObject that is <code>FileType.Folder</code> or <code>FileType.File</code> and
     *        exists.
     * @return <code>true</code> if the file or directory is successfully updated, <code>false</code>
     *         if it does not exist.
     * @throws FileSystemException if the last modified time could not be set.
     */
    public static boolean touch(FileObject fileObject) throws FileSystemException
    {
        // A missing file returns false rather than throwing.
        if (!fileObject.exists())
        {
            operationLogger.warn("The last modified time of {} could not be changed "
                    + "because this file or directory does not exist.",
                    fileObject.getName().getURI());
            return false;
        }

        FileContent fileContent = fileObject.getContent();
        long previousLastModified = fileContent.getLastModifiedTime();

        try
        {
            fileContent.setLastModifiedTime(System.currentTimeMillis());
        } catch (FileSystemException e)
        {
            // the time may have been set although an exception was thrown
            if (previousLastModified <= fileContent.getLastModifiedTime())
            {
                return true;
            } else
            {
                throw e;
            }
        }
        return true;
    }

    /**
     * Runs a bash script by launching the local or remote interpreter
     * and passing a script name.
     * @param script the script to run.
     * @return the result of executing the shell script.
     * @throws Exception if the script could not be run.
     */
    public static SSHService.CommandExecutionResult runScript(FileObject script) throws Exception
    {
        if (isLocal(script))
        {
            // Local scripts are started through sh, so they do not need the execute bit. Remote
            // scripts are run by their quoted path.
            return runLocalCommand(new String[] { script.getName().getPath() }, true);
        }
        else
        {
            return runRemoteCommandOnHost(quoteForShell(script.getName().getPath()),
                    new URI(script.getName().getURI()));
        }
    }

    /**
     * Executes a command locally.
     * @param cmd to be executed
     * @return the result of executing the command.
     * @throws Exception if an error occurred
     */
    private static SSHService.CommandExecutionResult runLocalCommand(String[] cmd) throws Exception
    {
        return runLocalCommand(cmd, false);
    }

    /**
     * Executes a command or script locally.
     * @param cmd a command to be executed or the path to a script.
     * @param script if <code>true</code> the command represents a script.
     * @return the result of executing the command.
     * @throws Exception if an error occurred
     */
    private static SSHService.CommandExecutionResult runLocalCommand(String[] cmd, boolean script)
            throws Exception
    {
        Process p = null;

        // Plain commands are run directly from the argument array without a shell, so no quoting
        // is needed for local paths.
        if (!script)
        {
            // Call this method for commands
            p = Runtime.getRuntime().exec(cmd, null, null);
        } else
        {
            // get the path to the script
            Path scriptFile = Paths.get(cmd[0]);
            // run the script with "sh" from the script's directory
            p = new ProcessBuilder("sh", scriptFile.getFileName().toString()).
                    directory(scriptFile.getParent().toFile()).start();
        }

        // collect the process output
        try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream())))
        {
            // write the error output to the string buffer on its own thread while stdout is read
            // here, so that no full pipe blocks the process; the exit code is awaited once both
            // are drained. Each line is kept with a trailing "\n".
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

            // write the process output to the string buffer
            StringBuilder soStringBuffer = new StringBuilder();
            String so;
            while ((so = stdOut.readLine()) != null)
            {
                soStringBuffer.append(so);
                soStringBuffer.append("\n");
            }
            stdErrorReader.join();
            int exitCode = p.waitFor();
            return new SSHService.CommandExecutionResult(soStringBuffer.toString(), seStringBuffer.toString(),
                    exitCode);

        } catch (IOException | InterruptedException e)
        {
            StringBuilder commandString = new StringBuilder();
            for (String s : cmd)
            {
                commandString.append(s + " ");
            }

            operationLogger.error("Error during executing command: " + commandString
                    + " locally.", e);
            throw new Exception("Error during executing command: " + commandString + " locally.", e);
        }
    }

    // wraps a value in single quotes for the shell, escaping embedded single quotes
    private static String quoteForShell(String value)
    {
        // Wraps the value in single quotes and turns each embedded quote into '\''. For example,
        // a'b becomes 'a'\''b', which the shell reads back as a'b. A null value becomes the quoted
        // text 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Executes a command on a remote host.
     * @param command the command to be executed.
     * @param uri the URL of the connection.
     * @return the result of executing the command.
     * @throws Exception if the connection or the command execution fails.
     */
    private static SSHService.CommandExecutionResult runRemoteCommandOnHost(String command, URI uri)
            throws Exception
    {
        // check to see if we have an already existing ssh connection
        final FileName fsRoot = fsManager.resolveURI(uri.toString()).getRoot();
        if (!sshServiceCache.containsKey(fsRoot))
        {
            // check to see if we have the port defined
            ConnectionDetails connectionDetails = null;
            // Port -1 means the URI has no explicit port, so the ConnectionDetails default is
            // used.
            if (uri.getPort() == -1)
            {
                connectionDetails = new ConnectionDetails(uri.getUserInfo(), uri.getHost());
            } else
            {
                connectionDetails =
                        new ConnectionDetails(uri.getUserInfo(), uri.getHost(), uri.getPort());
            }
            sshServiceCache.put(fsRoot, new SSHService(connectionDetails));
        }

        // create a final return value holder
        final SSHService.CommandExecutionResult[] commandResult = new SSHService.CommandExecutionResult[1];
        // run the command with exponential back off, reconnecting on failure
        new ExponentialBackOff(operationLogger).execute(new Retryable()
        {
            public void execute()
                    throws Exception
            {
                commandResult[0] = sshServiceCache.get(fsRoot).runCommand(command);
            }

            public void recover()
                    throws Exception
            {
                try
                {
                    // Recovery builds a fresh SSHService and replaces the cached one, so later
                    // commands to this root use the new connection.
                    ConnectionDetails recoverDetails = uri.getPort() == -1
                            ? new ConnectionDetails(uri.getUserInfo(), uri.getHost())
                            : new ConnectionDetails(uri.getUserInfo(), uri.getHost(), uri.getPort());
                    sshServiceCache.put(fsRoot, new SSHService(recoverDetails));
                } catch (IOException e)
                {
                    throw new ClusterException("Failed to initialize ssh connection", e);
                }
            }
        });

        return commandResult[0];
    }

    /**
     * Used to Include all files and perform a deep tree traversal from a given directory.
     */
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

    /**
     * Regular expression file selector. Used to find files that match a given regular expression.
     */
    static class RegexFileSelector implements FileSelector
    {

        private Pattern pattern;

        /**
         * The search depth in steps from the initial path, e.g. 0 means only direct children.
         */
        private int searchDepth;

        /**
         * Constructor <code>RegexFileSelector</code>
         * 
         * @param regex Regular expression to match.
         * @param isCaseSensitive matching is case sensitive. If it is false, the
         *        <code>java.util.regex.Pattern.CASE_INSENSITIVE</code> flag is set in the pattern
         *        compilation.
         */
        public RegexFileSelector(String regex, boolean isCaseSensitive)
        {
            // With this constructor only direct children are searched.
            this.searchDepth = 0;
            if (isCaseSensitive)
            {
                pattern = Pattern.compile(regex);
            } else
            {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }
        }

        /**
         * Constructor <code>RegexFileSelector</code>
         * @param regex Regular expression to match.
         * @param isCaseSensitive matching is case sensitive. If it is false, the
         *        <code>java.util.regex.Pattern.CASE_INSENSITIVE</code> flag is set in the pattern
         *        compilation.
         * @param searchDepth the search depth in steps from the initial path, e.g. 0 means only
         *        direct children.
         */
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

        @Override
        public boolean includeFile(FileSelectInfo fileSelectInfo) throws Exception
        {
            // depth 0 is the search base directory itself, which is never included
            if (fileSelectInfo.getDepth() == 0)
            {
                operationLogger
                        .trace("File object NOT included. Name: [{}]. Depth: [{}]. Type: [{}].",
                                fileSelectInfo.getFile().getName().getBaseName(),
                                fileSelectInfo.getDepth(), fileSelectInfo.getFile().getType());
                return false;
            } else
            {
                operationLogger.trace("File object included. Name: [{}]. Depth: [{}]. Type: [{}].",
                        fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(), fileSelectInfo.getFile().getType());
                // matches() needs the whole base name to fit the regex. For example, "a.txt"
                // matches ".*\.txt" but not "txt".
                return pattern.matcher(fileSelectInfo.getFile().getName().getBaseName()).matches();
            }
        }

        @Override
        public boolean traverseDescendents(FileSelectInfo fileSelectInfo) throws Exception
        {
            // Descent continues while depth is at most searchDepth. With searchDepth 0, only the
            // direct children of the base are visited.
            if (fileSelectInfo.getDepth() > searchDepth)
            {
                operationLogger.trace("Do NOT traverse file object. "
                        + "Name: [{}]. Depth: [{}]. Type: [{}].",
                        fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(), fileSelectInfo.getFile().getType());
                return false;
            } else
            {
                operationLogger.trace("Traverse file object. Name: [{}]. Depth: [{}]. Type: [{}].",
                        fileSelectInfo.getFile().getName().getBaseName(),
                        fileSelectInfo.getDepth(), fileSelectInfo.getFile().getType());
                return true;
            }
        }

    }

    public static class Finder extends SimpleFileVisitor<Path>
    {

        public static enum Syntax
        {
            REGEX, GLOB
        };

        private final PathMatcher matcher;

        private final boolean useAbsolutePath;

        private List<Path> matches;

        Finder(Syntax syntax, String pattern, boolean useAbsolutePath)
        {
            this.useAbsolutePath = useAbsolutePath;
            // The syntax name is lower-cased to build "regex:" or "glob:" plus the pattern, the
            // form that PathMatcher expects. An invalid pattern throws PatternSyntaxException
            // here.
            matcher = FileSystems.getDefault().
                    getPathMatcher(syntax.name().toLowerCase() + ":" + pattern);
            this.matches = new ArrayList<Path>();

            FileUtils.operationLogger.debug("Finder successfully constructed with syntax '{}',"
                    + " pattern '{}' and useAbsolutePath '{}'.", syntax.name(), pattern,
                    useAbsolutePath);
        }

        // Compares the pattern against the file or directory name,
        // or its absolute path.
        void find(Path file)
        {
            Path path;
            if (useAbsolutePath)
            {
                // In absolute mode the pattern must match the whole absolute path. Otherwise only
                // the last name element is matched.
                path = file.toAbsolutePath();
            } else
            {
                path = file.getFileName();
            }

            // getFileName() is null for a root path such as "/", which is skipped rather than
            // matched.
            if (path != null && matcher.matches(path))
            {
                FileUtils.operationLogger.debug("Match found: {}.", path);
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
            // Directories are tested as well as files, so they can appear in the results,
            // including the starting directory.
            find(dir);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e)
        {
            // Unreadable entries are logged and skipped so that one bad entry does not stop the
            // walk.
            FileUtils.operationLogger.warn("Error while accessing the file '{}'.",
                    file.toAbsolutePath(), e);
            return FileVisitResult.CONTINUE;
        }
    }
}
