package ch.torrivo.bee.workflowmanager.rest.dtobuilders;

import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.rest.dto.ModuleDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.TaskDTO;
import ch.torrivo.bee.workflowmanager.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder that is used to build ModuleDTO out of the Module.
 */
public class ModuleDTOBuilder
{

    /* the module to be transformed to DTO */
    private final Module module;

    /**
     * Creates the builder;
     * 
     * @param module the module to build dto from
     */
    public ModuleDTOBuilder(Module module)
    {
        this.module = module;
    }

    /**
     * Build the Module DTO with summarized information from the module.
     * 
     * @return created DTO
     */
    public ModuleDTO build()
    {
        final ModuleDTO dto = new ModuleDTO();
        dto.setName(module.getName());
        dto.setStatus(module.getState());
        dto.setTasks(buildTaskDTOs());
        dto.setStartTime(module.getStartTime());
        dto.setFinishTime(module.getFinishTime());
        dto.setHistory(module.getHistory());
        dto.setChildren(getChildrenNames(module));
        dto.setInputNames(getInputNames(module));
        return dto;
    }

    private List<String> getInputNames(Module module)
    {
        ArrayList<String> inputs = new ArrayList<String>();
        // Only the dataset names, the keys of the input map, are exposed; order follows the map's
        // key iteration order.
        for (String dsName : module.getInputDatasets().keySet())
        {
            inputs.add(dsName);
        }
        return inputs;
    }

    private List<String> getChildrenNames(Module module)
    {
        List<String> names = new ArrayList<String>();
        // Only child names are listed, not nested DTOs, so the result stays flat.
        for (Module m : module.getChildren())
        {
            names.add(m.getName());
        }
        return names;
    }

    /**
     * Return the DTOs for tasks that are there within the module.
     * @return TaskDTOs created from module's Tasks
     */
    private List<TaskDTO> buildTaskDTOs()
    {
        List<TaskDTO> tasks = new ArrayList<TaskDTO>();
        // A null task list gives an empty list rather than an exception; an empty one gives the
        // same.
        if (module.getTasks() != null)
        {
            for (Task t : module.getTasks())
            {
                // A task with no real tasks is reported as itself; otherwise only its real tasks
                // appear in the list, each as its own DTO, and the parent task gets no DTO of its
                // own.
                if (t.getRealTasks().isEmpty())
                {
                    TaskDTO dto = new TaskDTOBuilder(t).build();
                    // Must run after build, since it can only switch log availability off and
                    // would be overwritten by the task's own flag if done before.
                    checksIfLogCleaned(dto);
                    tasks.add(dto);
                } else
                {
                    for (Task realTask : t.getRealTasks())
                    {
                        TaskDTO dto = new TaskDTOBuilder(realTask).build();
                        checksIfLogCleaned(dto);
                        tasks.add(dto);
                    }
                }
            }
        }
        return tasks;
    }

    void checksIfLogCleaned(TaskDTO dto)
    {
        // Once the module is cleaned up, no log is reported for any of its tasks, whatever the
        // task itself says.
        if (this.module.isCleanedUp())
        {
            dto.setLogAvailable(false);
        }
    }
}
