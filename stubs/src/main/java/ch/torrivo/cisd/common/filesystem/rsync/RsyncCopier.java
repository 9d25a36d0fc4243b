package ch.torrivo.cisd.common.filesystem.rsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.torrivo.cisd.common.exceptions.Status;

/**
 * Stand-in for the CISD common library's rsync copier (the library can't be had here). It really
 * copies by running the rsync executable it is given, locally or over ssh to "user@host".
 */
public class RsyncCopier
{
    /** rsync exit codes that mean a network or timeout failure, worth another try. */
    private static final List<Integer> RETRIABLE_EXIT_CODES = Arrays.asList(10, 12, 30, 35, 255);

    private final File rsyncExecutable;

    private final File sshExecutableOrNull;

    private final String[] options;

    /**
     * @param rsyncExecutable the rsync program
     * @param sshExecutableOrNull the ssh program for remote copies, or null for the one on the PATH
     * @param destinationDirectoryRequiresDeletionBeforeCreation not needed by this stand-in
     * @param overwrite not needed by this stand-in: rsync always overwrites
     * @param options extra rsync options, e.g. "--copy-links"
     */
    public RsyncCopier(File rsyncExecutable, File sshExecutableOrNull, boolean destinationDirectoryRequiresDeletionBeforeCreation,
            boolean overwrite, String... options)
    {
        this.rsyncExecutable = rsyncExecutable;
        this.sshExecutableOrNull = sshExecutableOrNull;
        this.options = options;
    }

    /** Copies source into the destination directory, as destinationDirectory/sourceName. */
    public Status copy(File source, File destinationDirectory)
    {
        return rsync(source.getPath(), destinationDirectory.getPath() + "/", false);
    }

    /** Copies the content of the source directory into the destination directory. */
    public Status copyContent(File source, File destination)
    {
        return rsync(source.getPath() + "/", destination.getPath() + "/", false);
    }

    public Status copyToRemote(File source, String destinationDirectory, String destinationHost, String rsyncModuleNameOrNull,
            String rsyncPasswordFileOrNull)
    {
        return rsync(source.getPath(), destinationHost + ":" + destinationDirectory + "/", true);
    }

    public Status copyContentToRemote(File source, String destinationDirectory, String destinationHost, String rsyncModuleNameOrNull,
            String rsyncPasswordFileOrNull)
    {
        return rsync(source.getPath() + "/", destinationHost + ":" + destinationDirectory + "/", true);
    }

    public Status copyFromRemote(String source, String sourceHost, File destinationDirectory, String rsyncModuleNameOrNull,
            String rsyncPasswordFileOrNull)
    {
        return rsync(sourceHost + ":" + source, destinationDirectory.getPath() + "/", true);
    }

    public Status copyContentFromRemote(String source, String sourceHost, File destinationDirectory, String rsyncModuleNameOrNull,
            String rsyncPasswordFileOrNull)
    {
        return rsync(sourceHost + ":" + source + "/", destinationDirectory.getPath() + "/", true);
    }

    private Status rsync(String source, String destination, boolean remote)
    {
        List<String> command = new ArrayList<String>();
        command.add(rsyncExecutable.getPath());
        command.add("-a");
        command.addAll(Arrays.asList(options));
        if (remote && sshExecutableOrNull != null)
        {
            command.add("--rsh=" + sshExecutableOrNull.getPath());
        }
        command.add(source);
        command.add(destination);
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(readAll(process), "UTF-8");
            int exitCode = process.waitFor();
            if (exitCode == 0)
            {
                return Status.OK;
            }
            return Status.createError(RETRIABLE_EXIT_CODES.contains(exitCode), "rsync exited with " + exitCode + ": " + output.trim());
        } catch (IOException e)
        {
            return Status.createError(false, "rsync could not be run: " + e.getMessage());
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return Status.createError(true, "rsync was interrupted");
        }
    }

    private static byte[] readAll(Process process) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = process.getInputStream().read(buffer); read != -1; read = process.getInputStream().read(buffer))
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
