package ch.torrivo.bee.workflowmanager.tasks;

import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.logging.Loggable;
import ch.torrivo.bee.util.History;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Generic task (job) class.
 */
public abstract class Task extends Observable implements Loggable
{
    private final String name;

    private final Executable executable;

    private final List<Task> realTasks = new ArrayList<Task>();

    private TaskState state;

    private TaskState previousState;

    private String jobId;

    protected long lastRefreshed;

    protected List<ValidationErrorException> validationErrors;

    protected List<ValidationWarningException> validationWarnings;

    protected long submissionTime;

    protected long startTime;

    protected long finishTime;

    protected final History history;

    protected final String loggingPrefix;

    /**
     * Class constructor.
     * 
     * @param name Name of the job.
     * @param executable Executable instance wrapping job parameters.
     * @param loggingPrefix Prefix used in the logging context.
     */
    public Task(String name, Executable executable, String loggingPrefix)
    {
        this.state = TaskState.READY_FOR_SUBMISSION;
        this.lastRefreshed = System.currentTimeMillis();
        this.name = name;
        this.executable = executable;
        this.loggingPrefix = loggingPrefix;
        this.validationErrors = new ArrayList<ValidationErrorException>();
        this.validationWarnings = new ArrayList<ValidationWarningException>();
        this.history = new History();
        this.history.append("Created");
    }

    /**
     * Validates if the task was run successfully. This method should be run only when the task completes. The state is
     * set appropriately and, optionally, exceptions are also provided to provide detailed information about the
     * problem.
     */
    public abstract void validate();

    /**
     * Get Name.
     * 
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return The executable that this task is based on
     */
    public Executable getExecutable()
    {
        return executable;
    }

    /**
     * Get job id.
     * 
     * @return Returns job id.
     */
    public String getJobId()
    {
        return jobId;
    }

    /**
     * Set id of a job.
     * 
     * @param jobId New id of the job.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
        // Giving a job id also moves the task to SUBMITTED and records the time of submission, so
        // this setter counts as a state change and informs observers.
        this.previousState = this.state;
        this.state = TaskState.SUBMITTED;
        this.lastRefreshed = System.currentTimeMillis();
        this.submissionTime = this.lastRefreshed;
        // setChanged must come first; notifyObservers from Observable does nothing unless the
        // object is marked changed.
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Getter for state.
     * 
     * @return Returns the state.
     */
    public TaskState getState()
    {
        return state;
    }

    public TaskState getPreviousState()
    {
        return previousState;
    }

    /**
     * Method for changing state.
     * 
     * @param state New job state.
     * @param logMessage to be show in the history
     */
    synchronized public void changeState(TaskState state, String logMessage)
    {
        // The message is appended right after the period with no space, so callers should begin it
        // with one; an empty message just ends the entry at the period.
        history.append("Status changed to " + state + "." + logMessage);

        // Only the first move to RUNNING sets the start time; later RUNNING updates keep it.
        if (this.startTime == 0 && state == TaskState.RUNNING)
        {
            this.startTime = System.currentTimeMillis();
        }

        // Finish time is written again on every terminal change, so it holds the last one.
        // VALIDATION_ERROR counts here through its FAILED parent.
        if (state.isValidationDone() || state.isFailed())
        {
            this.finishTime = System.currentTimeMillis();
        }

        // The old state is saved before being replaced so getPreviousState reports the one just
        // left.
        this.previousState = this.state;
        this.state = state;
        this.lastRefreshed = System.currentTimeMillis();
        this.setChanged();
        this.notifyObservers();
    }

    synchronized public void changeState(TaskState state)
    {
        changeState(state, "");
    }

    /**
     * Get time last refreshed.
     * 
     * @return Returns last refreshed time.
     */
    public long lastRefreshed()
    {
        return lastRefreshed;
    }

    public static String argsToString(List<String> args)
    {
        StringBuilder argS = new StringBuilder();
        // Null and empty lists both give an empty string.
        if (args == null || args.size() == 0)
        {
            return "";
        }
        for (final String arg : args)
        {
            argS.append(" ").append(arg);
        }
        // Removes the leading space added before the first argument, e.g. [a, b] becomes "a b".
        return argS.deleteCharAt(0).toString();
    }

    public List<ValidationErrorException> getValidationErrors()
    {
        return validationErrors;
    }

    public List<ValidationWarningException> getValidationWarnings()
    {
        return validationWarnings;
    }

    public long getSubmissionTime()
    {
        return submissionTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public String getHistory()
    {
        return history.get();
    }

    public List<Task> getRealTasks()
    {
        return realTasks;
    }

    public void addRealTask(Task task)
    {
        realTasks.add(task);
    }

    public boolean isLogAvailable()
    {
        // Logs count as available only after a terminal outcome: failure, which includes
        // VALIDATION_ERROR, or passed validation.
        return state.isFailed() || state.isValidationDone();
    }
    
    @Override
    public String getLoggingContext(){
        // Before setJobId is called, the id shows as "null", e.g. "prefix:name(null)".
        return this.loggingPrefix + ":" + this.getName() + "(" + this.getJobId() + ")";
    }
}
