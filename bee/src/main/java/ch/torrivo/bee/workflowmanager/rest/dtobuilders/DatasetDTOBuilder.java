package ch.torrivo.bee.workflowmanager.rest.dtobuilders;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.rest.dto.DatasetDTO;

/**
 * Builder that constructs a DatasetDTO out of the Dataset.
 */
public class DatasetDTOBuilder
{

    /* dataset to be transformed into DTO */
    private final Dataset dataset;

    /**
     * Creates the builder.
     * 
     * @param dataset the dataset from which the DTO will be build
     */
    public DatasetDTOBuilder(Dataset dataset)
    {
        this.dataset = dataset;
    }

    /**
     * Build the dataset dto out of dataset.
     * 
     * @return created dataset DTO
     */
    public DatasetDTO build()
    {
        // Only ID, name and type are copied. The constructor accepts null without complaint, so a
        // null dataset fails here in build(), not when the builder is created.
        final DatasetDTO dto = new DatasetDTO();
        dto.setId(dataset.getId());
        dto.setName(dataset.getName());
        dto.setType(dataset.getType());
        return dto;
    }
}
