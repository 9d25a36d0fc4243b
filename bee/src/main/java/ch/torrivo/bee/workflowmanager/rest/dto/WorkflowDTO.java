/*
 * Serializable bean, marked as an XML root element, that describes one workflow for the REST
 * interface and nests the other transfer objects. It holds a ModuleDTO per module, each with its
 * own TaskDTO list, and a DatasetDTO per input. It also holds the id, name, WorkflowState, start
 * and finish times and history text.
 */
package ch.torrivo.bee.workflowmanager.rest.dto;

import ch.torrivo.bee.workflowmanager.workflow.WorkflowState;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Transfer object of the REST interface: a workflow (process) with its modules and input datasets.
 */
@XmlRootElement
public class WorkflowDTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private WorkflowState status;

    /**
     * Both lists start empty, so getModules and getInputs return null only after a setter passes
     * null; the getters hand out the live lists.
     */
    private List<ModuleDTO> modules = new ArrayList<ModuleDTO>();

    private List<DatasetDTO> inputs = new ArrayList<DatasetDTO>();

    /**
     * Primitive longs, so both times read 0 until set.
     */
    private long startTime;

    private long finishTime;

    private String history;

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

    public WorkflowState getStatus()
    {
        return status;
    }

    public void setStatus(WorkflowState status)
    {
        this.status = status;
    }

    public List<ModuleDTO> getModules()
    {
        return modules;
    }

    public void setModules(List<ModuleDTO> modules)
    {
        this.modules = modules;
    }

    public List<DatasetDTO> getInputs()
    {
        return inputs;
    }

    public void setInputs(List<DatasetDTO> inputs)
    {
        this.inputs = inputs;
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
}
