/*
 * Mutable serializable bean describing one task for the REST interface: its id and name,
 * TaskState, executable, submission, start and finish times, and history. It also holds whether a
 * log can be fetched, and validation warnings and errors as text. Fields hold whatever a builder
 * puts in; no setter checks or converts its value.
 */
package ch.torrivo.bee.workflowmanager.rest.dto;

import ch.torrivo.bee.workflowmanager.tasks.TaskState;
import java.io.Serializable;

/**
 * Transfer object of the REST interface: a task of a module.
 */
public class TaskDTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private TaskState status;

    private String executable;

    /**
     * The three times are primitives, so an unset time reads as 0 rather than null; a reader
     * cannot tell an unset time from a real zero without looking at the status.
     */
    private long submissionTime;

    private long startTime;

    private long finishTime;

    private String history;

    /**
     * Primitive, so it is false until a builder sets it.
     */
    private boolean logAvailable;

    /**
     * Warnings and errors are single strings, not lists, so several messages must already be
     * joined by the builder; null means none were set.
     */
    private String validationWarnings;

    private String validationErrors;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public TaskState getStatus()
    {
        return status;
    }

    public void setStatus(TaskState status)
    {
        this.status = status;
    }

    public String getExecutable()
    {
        return executable;
    }

    public void setExecutable(String executable)
    {
        this.executable = executable;
    }

    public long getSubmissionTime()
    {
        return submissionTime;
    }

    public void setSubmissionTime(long submissionTime)
    {
        this.submissionTime = submissionTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public void setFinishTime(long finishTime)
    {
        this.finishTime = finishTime;
    }

    public String getHistory()
    {
        return history;
    }

    public void setHistory(String history)
    {
        this.history = history;
    }

    public boolean isLogAvailable()
    {
        return logAvailable;
    }

    public void setLogAvailable(boolean logAvailable)
    {
        this.logAvailable = logAvailable;
    }

    public String getValidationWarnings()
    {
        return validationWarnings;
    }

    public void setValidationWarnings(String validationWarnings)
    {
        this.validationWarnings = validationWarnings;
    }

    public String getValidationErrors()
    {
        return validationErrors;
    }

    public void setValidationErrors(String validationErrors)
    {
        this.validationErrors = validationErrors;
    }
}
