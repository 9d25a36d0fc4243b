/*
 * Implements RMSHandler over one DRMAA session opened in the constructor and closed by
 * exitSession. submit turns a task's Executable into a job template plus a native specification
 * string, abort terminates the job, and refreshJobStatus maps the DRMAA program status onto
 * TaskState. Every DrmaaException is logged and rethrown as ClusterException, except an unknown
 * job during a status check, which is taken as DONE. All calls share the session field.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.tasks.Executable;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.InvalidJobException;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;
import org.slf4j.Logger;

public class DRMAAHandler extends RMSHandler
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, DRMAAHandler.class);
    private Session session;
    private final String parallelEnvironment;
    /**
     * Prefix of the memory request, completed per job: with a configured parameter "mem" and a
     * maximum memory of 2048 the spec gets " -l mem=2048M".
     */
    private final String memoryRequestParameter;
    
    public DRMAAHandler(SystemConfig config) throws ClusterException
    {
        
        super(config);
        parallelEnvironment = config.getRMSParallelEnvironment();
        memoryRequestParameter = " -l " + config.getRMSMemoryRequestParameter() + "=";
        
        // Initialising the session with an empty contact string makes DRMAA connect to its default
        // system; failure aborts construction with ClusterException.
        session = SessionFactory.getFactory().getSession();
        
        // Init DRMAA and create a connection with the cluster
        try
        {
            session.init("");
        } catch (DrmaaException e)
        {
            operationLogger.error("The DRMAA session could not be successfuly initialized");
            throw new ClusterException("Error while initializing the DRMAA session.", e);
        }
        operationLogger.info("DRMAA connection successfuly initialized with DRMAA library version "
                + session.getVersion() + ". Obtained session's contact: " + session.getContact());
    }
    
    @Override
    public void submit(Task task) throws ClusterException
    {
        
        String execPath = null;
        // Starts from the inherited default native specification; memory, queue and parallel
        // environment options are appended in that order.
        StringBuilder submissionArgs = new StringBuilder(defaultNativeSpecification);
        try
        {
            
            Executable executable = task.getExecutable();
            execPath = executable.getExecPath();
            
            JobTemplate jt = session.createJobTemplate();
            
            // set the executable path
            jt.setRemoteCommand(execPath);
            
            // set the working directory
            jt.setWorkingDirectory(executable.getWorkDir().getName().getPath());
            
            // set arguments
            if ((executable.getArguments() != null) && (executable.getArguments().size() != 0))
            {
                jt.setArgs(executable.getArguments());
            }
            
            // set error path
            jt.setErrorPath(":" + executable.getStdErrFile().getName().getPath());
            
            // set output path
            jt.setOutputPath(":" + executable.getStdOutFile().getName().getPath());

            // memory
            if (executable.getMaxMemory() != 0)
            {
                submissionArgs.append(memoryRequestParameter + executable.getMaxMemory() + "M");
            }

            // set queue
            submissionArgs.append(" -q " + getQueueNameForRuntime(executable.getMaxRuntime()));

            // request CPUs, but only for more than 1: issue parallel environment-specific
            int requestedCpus = executable.getNumberOfRequestedCpus();
            // With 4 CPUs the spec gets " -pe <parallelEnvironment> 4"; 0 or 1 CPU adds nothing.
            if (requestedCpus > 1)
            {
                submissionArgs.append(" -pe " + parallelEnvironment + " " + requestedCpus);
            }

            jt.setNativeSpecification(submissionArgs.toString());
            
            // Run the job and retrieve the JobID
            String jobId;
            try
            {
                // The template is deleted in finally, so a refused job does not leave it allocated
                // in the session.
                jobId = session.runJob(jt);
            } finally
            {
                // Delete the Job Template, also when the job was refused
                session.deleteJobTemplate(jt);
            }
            
            operationLogger.debug("{}: DRMAA submitJob() with queue Argument: " + submissionArgs + " execPath: "
                    + execPath + " and arguments: " + Task.argsToString(task.getExecutable().getArguments())
                    + "DRMAA job successfully submitted with jobId: " + jobId, task.getLoggingContext());
            
            // store DRMAA JobID in the Task object
            task.setJobId(jobId);
            
        } catch (DrmaaException e)
        {
            operationLogger.error(
                    "{}: DrmaaException exception thrown when trying to submit DRMAA job with executable path '"
                            + execPath + "'. with queue arguments: " + submissionArgs + "DRMAA Using "
                            + session.getDrmaaImplementation() + ", \n details:" + "\t DRMAA version "
                            + session.getVersion() + "\t DRMS " + session.getDrmSystem() + "(contact: "
                            + session.getContact() + ")", task.getLoggingContext(), e);
            // The message carries the assembled spec, so a rejected option can be seen by the
            // caller.
            throw new ClusterException("DRMAA job with executable path '" + execPath
                    + "' could not be successfully submitted, using queue argument: " + submissionArgs, e);
        }
    }
    
    @Override
    public void abort(Task task) throws ClusterException
    {
        // Control the job and send a KILL request.
        try
        {
            operationLogger.debug("{}: Aborting job.", task.getLoggingContext());
            // TERMINATE kills the job; the state becomes ABORTED only when the call succeeds,
            // otherwise the state stays and ClusterException is thrown.
            session.control(task.getJobId(), Session.TERMINATE);
            task.changeState(TaskState.ABORTED);
            
        } catch (DrmaaException e)
        {
            operationLogger.error("{}: DrmaaException exception thrown when trying to kill DRMAA job.",
                    task.getLoggingContext(), e);
            throw new ClusterException("DRMAA job with  ID " + task.getJobId()
                    + ", could not be successfully killed.", e);
        }
    }
    
    /**
     * Nothing to re-establish, so the recover step of SubmissionQueueEntry's retries does nothing
     * here.
     */
    @Override
    public void init() throws ClusterException
    {
        // do nothing
    }
    
    @Override
    public void refreshJobStatus(Task task) throws ClusterException
    {
        try
        {
            int status = session.getJobProgramStatus(task.getJobId());
            
            switch (status)
            {
                // Passing the current state keeps the task where it is; when that reaches
                // SubmissionQueue.update, an in-queue state schedules another poll.
                case Session.UNDETERMINED:
                    task.changeState(task.getState()); // translates to "remains
                                                       // in current state"
                    break;
                
                case Session.QUEUED_ACTIVE:
                    task.changeState(TaskState.IN_THE_QUEUE);
                    break;
                // The system, user and combined hold variants all become ON_HOLD, and the three
                // suspended variants become SUSPENDED.
                case Session.SYSTEM_ON_HOLD:
                    task.changeState(TaskState.ON_HOLD);
                    break;
                case Session.USER_ON_HOLD:
                    task.changeState(TaskState.ON_HOLD);
                    break;
                case Session.USER_SYSTEM_ON_HOLD:
                    task.changeState(TaskState.ON_HOLD);
                    break;
                case Session.RUNNING:
                    task.changeState(TaskState.RUNNING);
                    break;
                case Session.SYSTEM_SUSPENDED:
                    task.changeState(TaskState.SUSPENDED);
                    break;
                case Session.USER_SUSPENDED:
                    task.changeState(TaskState.SUSPENDED);
                    break;
                case Session.USER_SYSTEM_SUSPENDED:
                    task.changeState(TaskState.SUSPENDED);
                    break;
                case Session.DONE:
                    // we cannot distinguish between OK and failure
                    task.changeState(TaskState.DONE);
                    break;
                case Session.FAILED:
                    task.changeState(TaskState.FAILED);
                    break;
                default:
                    task.changeState(task.getState()); // translates to "remains
                                                       // in current state"
                    break;
            }
        } catch (InvalidJobException e)
        {
            // DRMAA reports an id the session no longer knows with InvalidJobException, so the job
            // is taken as finished and goes on to validation.
            operationLogger
                    .warn("{}: InvalidJobException exception thrown when trying to get the status of DRMAA job. We assume that job finished OK.",
                            task.getLoggingContext(), e);
            // we cannot distingish DONE from FAILED in this case
            task.changeState(TaskState.DONE);
            
        } catch (DrmaaException e)
        {
            operationLogger
                    .warn("{}: DrmaaException exception thrown when trying to get the program status of DRMAA job. We will (probably) re-try later.",
                            task.getLoggingContext(), e);
            // Thrown into ExponentialBackOff in SubmissionQueueEntry, which may retry the poll.
            throw new ClusterException("The program status of the DRMAA job with  ID " + task.getJobId()
                    + ", could not be successfully retrieved.", e);
        }
    }
    
    @Override
    public void exitSession() throws ClusterException
    {
        try
        {
            // Called by SubmissionQueue.stop after the remaining jobs are aborted.
            session.exit();
            operationLogger.info("DRMAA connection successfuly closed.");
        } catch (DrmaaException e)
        {
            operationLogger.error("DrmaaException exception thrown when trying to exit the DRMAA session.", e);
            throw new ClusterException("DrmaaException exception thrown when trying to exit the DRMAA session.", e);
        }
    }
    
}
