/*
 * Submits, cancels and polls cluster jobs by running qsub, qdel and qstat on the submission host
 * over one SSH session, each command optionally prefixed by a configured init command. The
 * constructor reads scheduler settings from SystemConfig and then calls init() to open the
 * session, which exitSession() closes. submit builds a single quoted qsub command line and stores
 * the job id parsed from its output on the task. abort and refreshJobStatus use that id later.
 * refreshJobStatus maps qstat state codes to TaskState values, reading from a shared cache that is
 * refreshed by at most one thread at a time once it has expired.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.ConnectionDetails;
import ch.torrivo.bee.util.SSHService;
import ch.torrivo.bee.util.SSHService.CommandExecutionResult;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.tasks.Executable;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class SGEHandler extends RMSHandler
{

    /**
     * Cache expiration time in milliseconds (30 sec)
     */
    private static final long CACHE_EXPIRATION_IN_MILLIS = 30000L;

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, SGEHandler.class);

    /**
     * If status is missing and job was submitted longer than this many milliseconds ago
     * then the status will be set explicitly to 'DONE' to avoid hanging.
     */
    private static final long MISSING_STATUS_THRESHOLD = 1000 * 60; // (60 sec)

    /**
     * Cache for job statuses. This cache has a short expiration time to avoid overloading
     * qstat.
     */
    private final JobStatusCache statusCache;

    /**
     * Kept as a field because init() builds the SSH service from it.
     */
    private final ConnectionDetails connectionDetails;

    private final String parallelEnvironment;

    /**
     * Built once as " -l <name>=", and submit appends the size and "M"; with a configured name of
     * mem and 2048 MB it becomes " -l mem=2048M".
     */
    private final String memoryRequestParameter;

    /**
     * When null, commands are sent without any prefix.
     */
    private final String initScript;

    /**
     * Not final because init() assigns it; it stays null until init() has run.
     */
    private SSHService sshService;

    public SGEHandler(SystemConfig systemConfig) throws ClusterException
    {
        super(systemConfig);

        this.parallelEnvironment = systemConfig.getRMSParallelEnvironment();
        this.memoryRequestParameter = " -l " + systemConfig.getRMSMemoryRequestParameter() + "=";
        this.initScript = systemConfig.getRMSInitCmd();
        this.statusCache = new JobStatusCache(CACHE_EXPIRATION_IN_MILLIS);
        this.connectionDetails = new ConnectionDetails(systemConfig.getSSHUser(), systemConfig.getSubmissionHost());
        // Called last, after connectionDetails is set, because the SSH service needs it; a failed
        // connection makes the constructor throw ClusterException.
        init();
        operationLogger.debug("SGE cluster jobs handler successfuly created");
    }

    @Override
    public void submit(Task task) throws ClusterException
    {

        Executable executable = task.getExecutable();
        // Each word is quoted separately so that spaces or quotes in the path or arguments reach
        // the program literally.
        StringBuilder execPath = new StringBuilder(shellQuote(executable.getExecPath()));
        if (executable.getArguments() != null && executable.getArguments().size() != 0)
        {
            for (String arg : executable.getArguments())
            {
                execPath.append(" ").append(shellQuote(arg));
            }
        }
        // Starts from defaultNativeSpecification inherited from RMSHandler, and per-task options
        // are added after it.
        StringBuilder submissionArgs = new StringBuilder(this.defaultNativeSpecification);
        submissionArgs.append(" -e " + shellQuote(executable.getStdErrFile().getName().getPath())
                + " -o " + shellQuote(executable.getStdOutFile().getName().getPath()));
        // Zero means no memory request; the "M" suffix treats the value as megabytes.
        if (executable.getMaxMemory() != 0)
        {
            submissionArgs.append(memoryRequestParameter + executable.getMaxMemory() + "M");
        }
        if (executable.getMaxRuntime() != 0)
        {
            submissionArgs.append(" -q " + getQueueNameForRuntime(executable.getMaxRuntime()));
        }
        submissionArgs.append(" -wd " + shellQuote(executable.getWorkDir().getName().getPath()));

        // A parallel environment is requested only for more than one CPU; a single-CPU job gets no
        // -pe option.
        if (executable.getNumberOfRequestedCpus() > 1)
        {
            submissionArgs.append(" -pe " + parallelEnvironment + " " + executable.getNumberOfRequestedCpus());
        }

        CommandExecutionResult commandResult = null;
        try
        {
            // The result has the form "qsub <options> 'path' 'arg1' ...".
            commandResult = runCommandWithInitialization("qsub " + submissionArgs + " " + execPath);
        } catch (IOException e)
        {
            operationLogger.error("{}: SGE submitJob() exception.", task.getLoggingContext(), e);
            throw new ClusterException("SGE job with executable path '" + execPath
                    + "' could not be successfully submitted, using queue argument: " + submissionArgs, e);

        }

        // The empty string marks "no id found" and is checked after the loop.
        String jobId = "";
        for (String line : commandResult.getStdOut().split("\n"))
        {
            // qsub reports success with a line such as "Your job 12345 ("run.sh") has been
            // submitted"; splitting on whitespace puts the id at index 2, and only the first such
            // line is used.
            if (line.contains("has been submitted"))
            {
                String[] tokens = line.split("\\s+");
                // Fewer than three tokens means the id position does not exist.
                if (tokens == null || tokens.length < 3)
                {
                    operationLogger.error("{}: SGE Submit to Queue: Not JobId Tag found after submission for script: '{}' with arguments: '{}'", task.getLoggingContext(), execPath, submissionArgs);
                    operationLogger.debug("{}: StdError of the command: '{}'", task.getLoggingContext(), commandResult.getStdErr());
                    throw new ClusterException(" Not JobId Tag found after submission for script: " + execPath + " with arguments: " + submissionArgs);
                }
                jobId = tokens[2];
                break;
            }
        }
        // No output line contained the phrase, for example when qsub wrote only to stderr.
        if (jobId.equals(""))
        {
            operationLogger.error("{}: SGE Submit to Queue: Not JobId Tag found after submission for script: '{}' with arguments: '{}'", task.getLoggingContext(), execPath, submissionArgs);
            operationLogger.debug("{}: StdError of the command: '{}'", task.getLoggingContext(), commandResult.getStdErr());
            throw new ClusterException(" Not JobId Tag found after submission for script: " + execPath + " with arguments: " + submissionArgs);
        }
        // abort and refreshJobStatus read this id later.
        task.setJobId(jobId);
        operationLogger.debug("{}: SGE Submit: submitJob done with queue Argument: '{}' execPath: '{}' jobId '{}'", task.getLoggingContext(), submissionArgs, execPath, jobId);
    }

    /**
     * Quotes a single word for the remote shell so that it is passed on literally.
     */
    private static String shellQuote(String s)
    {
        // A null word becomes an empty quoted word, so later arguments keep their positions.
        if (s == null)
        {
            return "''";
        }
        // Each single quote closes the quoting, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * runs the specified command with either configured initialization or not
     */
    private CommandExecutionResult runCommandWithInitialization(String cmd) throws IOException
    {
        if (initScript != null)
        {
            // With "; " the shell runs the command whether or not the init command succeeds.
            return sshService.runCommand(initScript + "; " + cmd);
        } else
        {
            return sshService.runCommand(cmd);
        }
    }

    @Override
    public void abort(Task task) throws ClusterException
    {
        operationLogger.debug("{}: SGEJob is being aborted.", task.getLoggingContext());
        CommandExecutionResult commandResult = null;
        try
        {
            commandResult = runCommandWithInitialization("qdel  " + task.getJobId());
            // The state becomes ABORTED whenever qdel ran without an IOException, whatever it
            // printed.
            task.changeState(TaskState.ABORTED);
        } catch (IOException e)
        {
            operationLogger.error("{}: SGE qdel exception: ", task.getLoggingContext(), e);
            throw new ClusterException("Failed to abort SGE job with id " + task.getJobId(), e);
        }

        // Output on stderr is only logged and does not fail the abort.
        if (!commandResult.getStdErr().equals(""))
        {
            operationLogger.warn("{}: stderr of qdel: '{}'", task.getLoggingContext(), commandResult.getStdErr());
        }
    }

    /**
     * Refresh the status of single job. The refreshed status is directly set to the passed task instance. (use the task.getState() to retrieve it again)
     * 
     * @param task the task whose SGE job status is refreshed.
     * @throws ClusterException
     */
    @Override
    public void refreshJobStatus(Task task) throws ClusterException
    {
        // Double-checked refresh: the outer check avoids locking while the cache is fresh, and the
        // inner check stops threads that waited on the lock from running qstat again. Within 30 s
        // every task reads the same qstat snapshot.
        if (statusCache.isExpired())
        {
            synchronized (statusCache)
            {
                if (statusCache.isExpired())
                {
                    statusCache.refresh(qstat());
                }
            }
        }
        String state = statusCache.getJobStatus(task.getJobId());
        if ("qw".equals(state))     // qw stands for queue and waiting
            task.changeState(TaskState.PENDING);
        // t stands for transition
        // r stands for running
        else if ("r".equals(state) || "t".equals(state))
            task.changeState(TaskState.RUNNING);
        else if ("".equals(state))
        {
            operationLogger.warn("{}: SGE Check: Could not work out job status.", task.getLoggingContext());
            // If the job was submitted 90 s ago, 90000 > 60000 and it is marked DONE; at 20 s its
            // state is kept, since a fresh job may not yet be listed.
            long timeFromSubmission = System.currentTimeMillis() - task.getSubmissionTime();
            if (timeFromSubmission > MISSING_STATUS_THRESHOLD)
            {
                operationLogger.warn("{}: Job status of job  was set to DONE because of the missing answer.", task.getLoggingContext());
                task.changeState(TaskState.DONE);
            } else
            {
                // Re-applies the current state, leaving the task unchanged while the status is
                // missing.
                task.changeState(task.getState());
            }
        } else
        {
            // Any other state code is only logged, and the task keeps its state.
            operationLogger.error("{}: SGE Check: undefined status: [{}]", task.getLoggingContext(), state);
            task.changeState(task.getState());
        }
    }

    private Map<String, String> qstat() throws ClusterException
    {
        operationLogger.debug("qstat called to refresh status cache");
        CommandExecutionResult commandResult = null;

        try
        {
            commandResult = runCommandWithInitialization("qstat");
        } catch (IOException e)
        {
            operationLogger.error("bjobs exception: ", e);
            throw new ClusterException("Failed to execute bjobs", e);
        }

        HashMap<String, String> statuses = new HashMap<String, String>();
        // On a non-zero exit code the output is only logged and an empty map is returned.
        if (commandResult.getExitCode() == 0)
        {
            for (String line : commandResult.getStdOut().split("\n"))
            {
                // The header and dashed separator lines are skipped because their first token is
                // not all digits.
                String[] tokens = line.split("\\s+");

                // tokens [ 0 ] = job id and must be a number tokens [ 4 ] is the job status
                if (tokens.length >= 5 && isValidSGEJobID(tokens[0]))
                {
                    // In default qstat output the fifth column holds the state, so "12345 0.50
                    // run.sh user r ..." stores 12345 → r.
                    statuses.put(tokens[0], tokens[4]);
                }
            }
            return statuses;
        }

        operationLogger.debug("stdErr: " + commandResult.getStdErr());
        operationLogger.debug("stdOut: " + commandResult.getStdOut());
        operationLogger.debug("exit code: " + commandResult.getExitCode());

        return statuses;
    }

    private static boolean isValidSGEJobID(String s)
    {
        for (char c : s.toCharArray())
        {
            if (!Character.isDigit(c))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init() throws ClusterException
    {
        try
        {
            // Opens the session that runCommandWithInitialization uses for every command; an
            // IOException is wrapped in ClusterException.
            sshService = new SSHService(connectionDetails);
        } catch (IOException e)
        {
            operationLogger.error("SGEHandler couldn't be created", e);
            throw new ClusterException("SGEHandler couldn't be created", e);
        }
    }

    @Override
    public void exitSession() throws ClusterException
    {
        // Closes the session that init() opened.
        sshService.close();
    }
}
