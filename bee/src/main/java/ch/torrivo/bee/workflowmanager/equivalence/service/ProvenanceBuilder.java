/*
 * Builds the provenance tree of a dataset, preferring a previously serialized string and otherwise
 * deriving it. A raw dataset becomes a leaf holding its id. A derived dataset records its module's
 * name and version and recurses through buildProvenance into each of the module's input datasets,
 * so a chain of modules yields a tree as deep as the chain. The serializer passed in decides
 * whether stored strings are used at all.
 */
package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.equivalence.model.DerivedDatasetProvenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.RawDatasetProvenance;
import ch.torrivo.bee.workflowmanager.module.Module;

import java.util.ArrayList;

public class ProvenanceBuilder {
    private final ProvenanceSerializer provenanceSerializer;

    public ProvenanceBuilder(ProvenanceSerializer provenanceSerializer)
    {
        this.provenanceSerializer = provenanceSerializer;
    }

    public Provenance buildProvenance(Dataset dataset) {
        Provenance storedProvenance = tryToReadStoredProvenance(dataset);
        // A stored provenance replaces the whole subtree, inputs included, both at the top level
        // and for any dataset reached recursively.
        if (storedProvenance != null)
            return storedProvenance;
        switch (dataset.getKind()) {
            case RAW:
                return buildRawDatasetProvenanceInformation(dataset);
            case DERIVED:
                return buildDerivedDatasetProvenanceInformation(dataset);
            default:
                throw new IllegalArgumentException("The dataset " + dataset + " is not of a known kind (RAW, DERIVED)");
        }
    }

    /**
     * Returns null both when no string is stored and when the serializer throws or itself returns
     * null, which sends the caller to the rebuild path.
     */
    private Provenance tryToReadStoredProvenance(Dataset dataset)
    {
        if(dataset.getProvenanceString() != null)
        {
            try
            {
                return provenanceSerializer.load(dataset.getProvenanceString());
            } catch (Exception e) // it is not a big problem, the provenance will be generated directly, not read from storage
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    private Provenance buildRawDatasetProvenanceInformation(Dataset dataset)
    {
        RawDatasetProvenance info = new RawDatasetProvenance();
        info.setId(dataset.getId());
        return info;
    }

    private Provenance buildDerivedDatasetProvenanceInformation(Dataset dataset)
    {
        DerivedDatasetProvenance info = new DerivedDatasetProvenance();
        Module module = dataset.getModule();
        info.setModuleName(module.getName());
        info.setModuleVersion(module.getVersion());
        ArrayList<Provenance> inputs = new ArrayList<Provenance>();
        for (Dataset inputDataset : module.getInputDatasets().values())
        {
            inputs.add(buildProvenance(inputDataset));
        }
        // setInputs sorts the list, so the map iteration order above does not affect the result.
        info.setInputs(inputs);
        return info;
    }

}
