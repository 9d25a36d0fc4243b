package ch.torrivo.bee.workflowmanager.rest.dtobuilders;

import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.ValidationWarningException;
import ch.torrivo.bee.workflowmanager.rest.dto.TaskDTO;
import ch.torrivo.bee.workflowmanager.tasks.Task;

/**
 * Builder that constructs a TaskDTO out of the Task.
 */
public class TaskDTOBuilder
{

    /* task to be transformed into DTO */
    private final Task task;

    /**
     * Creates the builder.
     * 
     * @param task the task from which the DTO will be build
     */
    public TaskDTOBuilder(Task task)
    {
        this.task = task;
    }

    /**
     * Build the task dto out of task.
     * 
     * @return created task DTO
     */
    public TaskDTO build()
    {
        final TaskDTO dto = new TaskDTO();
        dto.setId(task.getJobId());
        dto.setName(task.getName());
        dto.setStatus(task.getState());
        // Requires the task to have an executable; a null one throws here.
        dto.setExecutable(task.getExecutable().getExecPath());
        dto.setSubmissionTime(task.getSubmissionTime());
        dto.setStartTime(task.getStartTime());
        dto.setFinishTime(task.getFinishTime());
        dto.setHistory(task.getHistory());
        // The module builder may later switch this off for cleaned-up modules.
        dto.setLogAvailable(task.isLogAvailable());
        setValidationResults(dto);
        return dto;
    }

    /**
     * Sets the validation warnings and errors into the DTO. If there were none, empty string is set.
     * @param dto the DTO to fill
     */
    private void setValidationResults(TaskDTO dto)
    {
        // The typed empty arrays make toArray return arrays of the exception types, which then
        // pass as Exception arrays; an empty list yields an empty string.
        String warnings =
                validationResults2String(task.getValidationWarnings().toArray(
                        new ValidationWarningException[]
                                {}));
        dto.setValidationWarnings(warnings);
        String errors =
                validationResults2String(task.getValidationErrors().toArray(
                        new ValidationErrorException[]
                                {}));
        dto.setValidationErrors(errors);
    }

    /**
     * Returns the validation results as the string (all the warnings or errors separated by newline).
     * @param exceptions the exceptions to process
     * @return string containing all error or warning messages sepearted with newline
     */
    private String validationResults2String(Exception[] exceptions)
    {
        StringBuilder log = new StringBuilder();
        // Each message is followed by a newline, so two warnings "a" and "b" give "a\nb\n" with a
        // trailing newline; a null message appears as the text "null".
        for (Exception e : exceptions)
        {
            log.append(e.getMessage() + "\n");
        }
        return log.toString();
    }
}
