/*
 * Wraps a TaskImpl so that each try runs in its own working directory, .tasks/<task name>/<retry
 * number> below the parent's one. Arguments pointing into the parent's directory are rewritten to
 * the new directory. Once validation is done, the files produced there are moved back into the
 * parent's working directory, retried with exponential back-off. The wrapper's state is then
 * mirrored to the parent unless the wrapper failed or the parent was aborted, and job ids and
 * added real tasks are forwarded to the parent as well.
 */
package ch.torrivo.bee.workflowmanager.tasks;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.SimpleRetryable;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.slf4j.Logger;

public class RetryableTask extends TaskImpl
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            RetryableTask.class);

    private static final String SUBMISSION_FOLDER = ".tasks";

    private final TaskImpl parent;

    private final int retryNumber;

    public RetryableTask(TaskImpl t, int retryNumber) throws FileSystemException
    {
        // The executable has to exist before super runs, hence the static helper; the parent's
        // validators list, resolver and prefix are passed on as they are.
        super(t.getName(), createExecutable(t, retryNumber), t.validators, t.variableResolver, t.loggingPrefix);

        this.parent = t;
        this.retryNumber = retryNumber;

        // make sure the directory where the files should be copied exists
        FileUtils.resolveDirectory(getExecutable().getWorkDir().toString(), true);

        // Runs after parent is assigned, because rewriting compares arguments with the parent's
        // work directory.
        amendPaths();
    }

    /**
     * Arguments are copied into a new list so amendPaths can rewrite them without touching the
     * parent's list, and null stays null; with work dir /w, task name align and retry 2 the new
     * directory is /w/.tasks/align/2.
     */
    static Executable createExecutable(TaskImpl t, int retryNumber) throws FileSystemException
    {
        Executable oldExe = t.getExecutable();

        // separate working directory per task name and retry number
        Executable exe =
                new Executable(oldExe.getExecPath(), oldExe.getArguments() != null ? new ArrayList<String>(oldExe.getArguments())
                        : null, oldExe.getWorkDir().resolveFile(SUBMISSION_FOLDER)
                        .resolveFile(t.getName()).resolveFile(retryNumber + ""), oldExe.getMaxMemory(), oldExe
                        .getMaxRuntime());
        exe.setNumberOfRequestedCpus(oldExe.getNumberOfRequestedCpus());

        return exe;
    }

    private void amendPaths() throws FileSystemException
    {

        if (getExecutable().getArguments() == null)
        {
            return;
        }

        for (int i = 0; i < getExecutable().getArguments().size(); i++)
        {
            // Only arguments that begin with the parent's work directory path are changed, and
            // replace swaps every occurrence: /w/in.txt becomes /w/.tasks/align/2/in.txt.
            if (getExecutable().getArguments().get(i).startsWith(parent.getExecutable().getWorkDir().getName().getPath()))
            {
                getExecutable().getArguments().set(i, getExecutable().getArguments().get(i).replace(parent.getExecutable().getWorkDir().getName().getPath(), getExecutable().getWorkDir().getName().getPath()));
            }
        }
    }

    @Override
    public synchronized void changeState(TaskState state)
    {
        super.changeState(state);

        // Files are moved back once validation has finished; if every back-off attempt fails, the
        // wrapper is set to FAILED through this same method.
        if (getState().isValidationDone())
        {
            try
            {
                new ExponentialBackOff(operationLogger).execute(new SimpleRetryable()
                    {
                        @Override
                        public void execute() throws Exception
                        {
                            handleGeneratedFiles();
                        }
                    });
            }
            catch (Exception e)
            {
                operationLogger.error("{}: Could not copy back the result files.", this.getLoggingContext(), e);
                changeState(TaskState.FAILED);
            }
        }

        // A failed state is not copied here; it reaches the parent in RetryErrorResolver once no
        // further retry is made.
        if (!this.getState().isFailed() && parent.getState() != TaskState.ABORTED)
        {
            parent.changeState(getState());
        }
    }

    @Override
    public void setJobId(String jobId)
    {
        // The parent records the id of the current try as well.
        parent.setJobId(jobId);
        super.setJobId(jobId);
    }

    private void handleGeneratedFiles() throws IOException
    {
        // move generated files back into the parent's working directory
        for (FileObject file : FileUtils.getAllFilesFromDirectory(getExecutable().getWorkDir()))
        {
            if (file.getType() == FileType.FOLDER)
            {
                FileUtils.moveDirectory(file, parent.getExecutable().getWorkDir());
            } else
            {
                FileObject originalWorkDirLocation =
                        parent.getExecutable().getWorkDir()
                                .resolveFile(file.getName().getBaseName());
                FileUtils.patchedVFSMoveTo(file, originalWorkDirLocation);
            }
        }
    }

    public int getRetryNumber()
    {
        return retryNumber;
    }

    public TaskImpl getParent()
    {
        return parent;
    }

    @Override
    public void addRealTask(Task task)
    {
        // Registering on the parent keeps every try attached to the original task, whichever
        // wrapper creates the next one.
        parent.addRealTask(task);
    }
}
