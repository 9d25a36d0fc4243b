/*
 * Mutable serializable bean describing one module for the REST interface: its name, ModuleState,
 * tasks, start and finish times, history text, and the names of its children and inputs. No field
 * is derived from another; whoever builds the DTO sets each value. The getters return the held
 * lists themselves, so a caller that adds to getTasks() changes this object.
 */
package ch.torrivo.bee.workflowmanager.rest.dto;

import ch.torrivo.bee.workflowmanager.module.ModuleState;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object of the REST interface: a module of a workflow with its tasks.
 */
public class ModuleDTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    private ModuleState status;

    /**
     * Starts as an empty list rather than null, so a module built without tasks reads as having
     * none; setTasks replaces the reference.
     */
    private List<TaskDTO> tasks = new ArrayList<TaskDTO>();

    private long startTime;

    private long finishTime;

    private String history;

    /**
     * Like tasks, these start empty; the setters accept any list, including null, which then
     * replaces the empty default.
     */
    private List<String> children = new ArrayList<String>();

    private List<String> inputNames = new ArrayList<String>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ModuleState getStatus()
    {
        return status;
    }

    public void setStatus(ModuleState status)
    {
        this.status = status;
    }

    public List<TaskDTO> getTasks()
    {
        return tasks;
    }

    public void setTasks(List<TaskDTO> tasks)
    {
        this.tasks = tasks;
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

    public List<String> getChildren()
    {
        return children;
    }

    public void setChildren(List<String> children)
    {
        this.children = children;
    }

    public List<String> getInputNames()
    {
        return inputNames;
    }

    public void setInputNames(List<String> inputNames)
    {
        this.inputNames = inputNames;
    }
}
