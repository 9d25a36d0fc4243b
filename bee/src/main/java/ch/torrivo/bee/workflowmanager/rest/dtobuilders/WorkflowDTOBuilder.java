package ch.torrivo.bee.workflowmanager.rest.dtobuilders;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.rest.dto.DatasetDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.ModuleDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder that is used to transform the information about the actually managed process to the workflow DTO.
 */
public class WorkflowDTOBuilder
{

    /* the workflow to be transformed to DTO */
    private final Workflow workflow;

    /**
     * Constructor that premits to make the transition from the Workflow to the WorkflowDTO object.
     * 
     * @param workflow the Managed Worflow to be transformed
     */
    public WorkflowDTOBuilder(Workflow workflow)
    {
        this.workflow = workflow;

    }

    /**
     * The main method of the builder that constructs the WorkflowDTO. It transforms the status information of the
     * workflow, its modules and its input datasets into the WorkflowDTO.
     * 
     * @return constructed workflow DTO
     */
    public WorkflowDTO build()
    {
        final WorkflowDTO dto = new WorkflowDTO();
        dto.setName(workflow.getName());
        dto.setStatus(workflow.getStatus());
        dto.setId(workflow.getProcessId());
        // Every module of the workflow is converted independently, each through its own module
        // builder, keeping the order of getAllModules.
        dto.setModules(buildModules(workflow.getAllModules()));
        // Only the workflow's input datasets are included; each is converted by its own dataset
        // builder in list order.
        dto.setInputs(buildInputs(workflow.getInputDatasets()));
        dto.setStartTime(workflow.getStartTime());
        dto.setFinishTime(workflow.getFinishTime());
        dto.setHistory(workflow.getHistory());
        return dto;
    }

    private List<DatasetDTO> buildInputs(List<Dataset> inputDatasets)
    {
        ArrayList<DatasetDTO> datasets = new ArrayList<DatasetDTO>();
        // The input list must not be null; an empty list gives an empty DTO list.
        for (Dataset ds : inputDatasets)
        {
            datasets.add(new DatasetDTOBuilder(ds).build());
        }
        return datasets;
    }

    /**
     * Constructs module DTOs from the modules.
     * 
     * @see ModuleDTOBuilder
     * @return list of module DTOs
     */
    private List<ModuleDTO> buildModules(List<Module> allModules)
    {
        List<ModuleDTO> modules = new ArrayList<ModuleDTO>();
        // The module list must not be null; an empty list gives an empty DTO list.
        for (Module m : allModules)
        {
            modules.add(new ModuleDTOBuilder(m).build());
        }
        return modules;
    }
}
