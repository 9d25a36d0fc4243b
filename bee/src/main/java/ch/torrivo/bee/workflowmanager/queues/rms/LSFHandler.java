/*
 * Submits, aborts and polls tasks on an LSF cluster by running bsub, bkill and bjobs on a
 * submission host through one SSH session that init() opens. submit builds a bsub command from the
 * native specification held by RMSHandler plus the task's executable settings, then reads the job
 * id out of bsub's stdout. refreshJobStatus maps LSF status strings to task states using a cache
 * shared by all tasks, which is refilled from a single bjobs -a call. This lets many tasks polled
 * in a row share one remote call. exitSession closes the SSH session.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.ConnectionDetails;
import ch.torrivo.bee.util.SSHService;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.tasks.Executable;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * RMSHandler implementation submitting jobs to an LSF cluster over SSH.
 * 
 */
public class LSFHandler extends RMSHandler
{
    /**
     * Compared with the time since task.getSubmissionTime(), so that value must be in
     * milliseconds.
     */
    private static final long ONE_HOUR_IN_MILLIS = 3600000;

    /**
     * Passed to the status cache as its lifetime in milliseconds, so status reads within this
     * window reuse one bjobs result.
     */
    private static final long CACHE_EXPIRATION_IN_MILLIS = 30000;

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, LSFHandler.class);

    /**
     * Shared by every refreshJobStatus call on this handler; refreshes are serialized by locking
     * on this object.
     */
    private final JobStatusCache statusCache = new JobStatusCache(CACHE_EXPIRATION_IN_MILLIS);

    private final ConnectionDetails connectionDetails;

    /**
     * Not final because init() replaces it; every remote command goes through it.
     */
    private SSHService sshService;

    public LSFHandler(SystemConfig config) throws ClusterException
    {
        super(config);

        connectionDetails = new ConnectionDetails(config.getSSHUser(), config.getSubmissionHost());

        // Opens the SSH session; a connection failure surfaces as ClusterException from the
        // constructor.
        init();

        operationLogger.debug("LSF cluster jobs handler successfuly created");
    }

    @Override
    public void submit(Task task) throws ClusterException
    {
        // Command + args
        Executable executable = task.getExecutable();
        // The executable and each argument are quoted separately, so paths with spaces stay single
        // words on the remote shell.
        StringBuilder execPath = new StringBuilder(shellQuote(executable.getExecPath()));

        // each argument is quoted for the remote shell
        if (executable.getArguments() != null && executable.getArguments().size() != 0)
        {
            for (String arg : executable.getArguments())
            {
                execPath.append(" ").append(shellQuote(arg));
            }
        }

        // constructed from native specs and executable option
        StringBuilder submissionArgs = new StringBuilder(defaultNativeSpecification);

        // add StdHandle
        submissionArgs.append(" -e " + shellQuote(executable.getStdErrFile().getName().getPath()) + " -o "
                + shellQuote(executable.getStdOutFile().getName().getPath()));

        // add requested CPUs
        submissionArgs.append(" -n " + executable.getNumberOfRequestedCpus());

        // add requested Memory
        if (executable.getMaxMemory() != 0)
        {
            // The number is inserted as given into an LSF resource string. For example, 4000
            // becomes -R "rusage[mem=4000]"; 0 adds no memory request.
            submissionArgs.append(" -R \"rusage[mem=" + executable.getMaxMemory() + "]\"");
        }

        // add requested Queue
        if (executable.getMaxRuntime() != 0)
        {
            // Throws ClusterException when no mapped queue is long enough, which ends the
            // submission before any remote command runs.
            submissionArgs.append(" -q " + getQueueNameForRuntime(executable.getMaxRuntime()));
        }

        // set the working directory of the job
        submissionArgs.append(" -cwd " + shellQuote(executable.getWorkDir().getName().getPath()));

        SSHService.CommandExecutionResult commandResult = null;
        try
        {
            // The whole line runs as one string through the remote shell, which is why every file
            // path above is quoted.
            commandResult = sshService.runCommand("bsub " + submissionArgs + " " + execPath);
        } catch (IOException e)
        {
            operationLogger.error("{}: LSF submitJob() exception.", task.getLoggingContext(), e);
            throw new ClusterException("LSF job with executable path '" + execPath
                    + "' could not be successfully submitted, using queue argument: " + submissionArgs, e);
        }

        String jobId = "";
        // Looks for bsub's confirmation line. For example, "Job <1234> is submitted to queue
        // <normal>." splits on the angle brackets into "Job ", "1234", and so on, so token 1 is
        // the id.
        for (String line : commandResult.getStdOut().split("\n"))
        {
            if (line.contains("is submitted"))
            {
                String[] tokens = line.split("[<>]");

                // A matching line without angle brackets yields fewer than two tokens.
                if (tokens == null || tokens.length < 2)
                {
                    operationLogger
                            .error("{}: LSF Submit to Queue: Not JobId Tag found after submission for script: '{}' with arguments: '{}'",
                                    task.getLoggingContext(), execPath, submissionArgs);
                    operationLogger.debug("{}: StdError of the command: '{}'", task.getLoggingContext(),
                            commandResult.getStdErr());

                    throw new ClusterException(" Not JobId Tag found after submission for script: " + execPath
                            + " with arguments: " + submissionArgs);
                }

                // the job id is the first value enclosed in <>
                jobId = tokens[1];

                break;
            }
        }

        // The id is still empty when no stdout line contained the confirmation text, for example
        // when bsub rejected the options.
        if (jobId.equals(""))
        {
            operationLogger
                    .error("{}: LSF Submit to Queue: Not JobId Tag found after submission for script: '{}' with arguments: '{}'",
                            task.getLoggingContext(), execPath, submissionArgs);
            operationLogger.debug("{}: StdError of the command: '{}'", task.getLoggingContext(),
                    commandResult.getStdErr());

            throw new ClusterException(" Not JobId Tag found after submission for script: " + execPath
                    + " with arguments: " + submissionArgs);
        }

        // abort and refreshJobStatus later address the cluster job only through this id.
        task.setJobId(jobId);

        operationLogger.debug("{}: LSF Submit: submitJob done with queue Argument: '{}' execPath: '{}'",
                task.getLoggingContext(), submissionArgs, execPath);
    }

    /**
     * Executes bkill LSFJobId command to abort job
     */
    @Override
    public void abort(Task task) throws ClusterException
    {
        operationLogger.debug("{}: LSFJob is being aborted.", task.getLoggingContext());

        SSHService.CommandExecutionResult commandResult = null;
        try
        {
            // The state becomes ABORTED as soon as the command ran without an IOException,
            // whatever bkill printed.
            commandResult = sshService.runCommand("bkill  " + task.getJobId());

            task.changeState(TaskState.ABORTED);
        } catch (IOException e)
        {
            operationLogger.error("{}: LSF bkill exception: ", task.getLoggingContext(), e);

            throw new ClusterException("Failed to abort lsf job with id " + task.getJobId(), e);
        }

        // Output on stderr, such as an unknown job id, is only logged and does not fail the abort.
        if (!commandResult.getStdErr().equals(""))
        {
            operationLogger.warn("{}: stderr of bkill: '{}'", task.getLoggingContext(), commandResult.getStdErr());
        }
    }

    @Override
    public void refreshJobStatus(Task task) throws ClusterException
    {
        // The first check avoids taking the lock on every call. The second check, inside the lock,
        // stops threads that waited while another thread refreshed from running bjobs again.
        if (statusCache.isExpired())
        {
            synchronized (statusCache)
            {
                // check for second time after getting access
                if (statusCache.isExpired())
                {
                    statusCache.refresh(bjobs());
                }
            }
        }

        operationLogger.debug("{}: LSF Check: Status of job: '{}'", task.getLoggingContext(),
                statusCache.getJobStatus(task.getJobId()));
        // Every status other than the five handled below, including a job missing from the cache,
        // falls through to the timeout branch, which ends only a missing job.
        String state = statusCache.getJobStatus(task.getJobId());

        // Compares against values from the STAT column of bjobs output.
        if (state.contentEquals("PEND"))
        {
            task.changeState(TaskState.PENDING);
        } else if (state.contentEquals("RUN"))
        {
            task.changeState(TaskState.RUNNING);
        } else if (state.contentEquals("DONE"))
        {
            task.changeState(TaskState.DONE);
        } else if (state.contentEquals("EXIT"))
        {
            task.changeState(TaskState.FAILED);
        } else if (state.contentEquals("PSUSP"))
        {
            task.changeState(TaskState.SUSPENDED);
        } else
        {
            operationLogger.warn("{}: LSF Check: Could not work out job status.", task.getLoggingContext());

            // jobs missing from bjobs for over an hour are treated as done; a listed job is alive
            if (state.isEmpty() && System.currentTimeMillis() - task.getSubmissionTime() > ONE_HOUR_IN_MILLIS)
            {
                operationLogger.warn("{}: Job status of job  was set to DONE because of the missing answer.",
                        task.getLoggingContext());
                // Example: with an empty status and a submission 61 minutes ago, 3,660,000 ms
                // exceeds 3,600,000 ms, so the task is marked DONE.
                task.changeState(TaskState.DONE);
            } else
            {
                // Keeps the current state while the job is listed or within its first hour.
                task.changeState(task.getState());
            }
        }
    }

    /**
     * Runs bjobs -a and returns a map from job id to status, taken from the third column of each
     * line whose first column is all digits.
     */
    private Map<String, String> bjobs() throws ClusterException
    {
        operationLogger.debug("bjobs called to refresh status cache");

        SSHService.CommandExecutionResult commandResult = null;
        try
        {
            commandResult = sshService.runCommand("bjobs -a");

        } catch (IOException e)
        {
            operationLogger.error("bjobs exception: ", e);
            throw new ClusterException("Failed to execute bjobs", e);
        }

        // fill map with status

        HashMap<String, String> statuses = new HashMap<String, String>();

        for (String line : commandResult.getStdOut().split("\n"))
        {
            // The pattern matches one or more spaces. For example, "1234   alice  RUN  normal"
            // gives "1234", "alice", "RUN", "normal".
            String[] tokens = line.split(" * ");

            // The header line is skipped because "JOBID" fails the digit check.
            if (tokens.length > 2 && isValidLSFJobID(tokens[0]))
            {
                // If an id appears twice, the later line's status wins.
                statuses.put(tokens[0], tokens[2]);
            }
        }

        return statuses;
    }

    // helper
    private static String shellQuote(String s)
    {
        // Wraps the value in single quotes and turns each embedded quote into quote,
        // backslash-quote, quote. For example, it's becomes 'it'\''s'. A null value becomes the
        // text 'null'.
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    // helper
    private static boolean isValidLSFJobID(String s)
    {
        // Returns false at the first non-digit; an empty string has no characters to fail and
        // returns true.
        for (char c : s.toCharArray())
        {
            if (!Character.isDigit(c))
                return false;
        }

        return true;
    }

    @Override
    public void init() throws ClusterException
    {
        try
        {
            // Replaces any earlier session object; an IOException while connecting is wrapped in
            // ClusterException.
            sshService = new SSHService(connectionDetails);
        } catch (IOException e)
        {
            operationLogger.error("LSFHandler couldn't be created", e);
            throw new ClusterException("LSFHandler couldn't be created", e);
        }
    }

    @Override
    public void exitSession() throws ClusterException
    {
        // After closing, init() has to run again before submit, abort or refreshJobStatus can
        // reach the cluster.
        sshService.close();
    }
}
