package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.equivalence.model.DerivedDatasetProvenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.RawDatasetProvenance;
import ch.torrivo.bee.workflowmanager.module.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/***
 * The provenance builder will build the provenance object for raw and derived
 * datasets.
 * 
 * <p>
 * 
 * If the dataset already contains stored provenance information, it is loaded
 * from its serialized form instead of being regenerated.
 * 
 */
public class ProvenanceBuilder
{

    private final ProvenanceSerializer provenanceSerializer;

    /***
     * Constructor.
     * 
     * @param provenanceSerializer
     *            the serializer for loading the stored provenance
     *            information
     */
    public ProvenanceBuilder(final ProvenanceSerializer provenanceSerializer)
    {
        this.provenanceSerializer = provenanceSerializer;
    }

    /***
     * Use this method for building all Provenance information needed. Stored
     * provenance information on the dataset object is used if it can be
     * loaded.
     * 
     * @param dataset
     *            the dataset of which we want to retrieve the provenance
     * @return the provenance of the given dataset
     */
    public Provenance buildProvenance(final Dataset dataset)
    {
        Provenance storedProvenance = tryToReadStoredProvenance(dataset);
        if (storedProvenance != null)
        {
            return storedProvenance;
        }

        // dataset provenance is not yet available, so we need to generate it
        switch (dataset.getKind())
        {
            case DERIVED:
                return buildDerivedDatasetProvenanceInformation(dataset);
            case RAW:
                return buildRawDatasetProvenanceInformation(dataset);
            default:
                throw new IllegalArgumentException("The dataset " + dataset + " is not of a known kind (RAW, DERIVED)");
        }
    }

    private Provenance tryToReadStoredProvenance(final Dataset dataset)
    {
        if (dataset.getProvenanceString() != null)
        {
            try
            {
                // Any failure while loading, including a malformed string, is swallowed, and the
                // provenance is rebuilt from the dataset instead.
                return provenanceSerializer.load(dataset.getProvenanceString());
            } catch (Exception e)
            {
                // nothing left to do but try to regenerate it ourselves
            }
        }
        // Null means no usable stored provenance, which tells the caller to generate one.
        return null;
    }

    private Provenance buildRawDatasetProvenanceInformation(final Dataset dataset)
    {
        RawDatasetProvenance info = new RawDatasetProvenance();

        // use the dataset id of a raw dataset as the main provenance (similar
        // to a input
        // checksum for a data import) but add first the regular expressions if
        // present to
        // differentiate the provenance if we only import certain files
        List<String> regexes = dataset.getFileFilterRegexes();
        String appendix = "";
        // Without filters the id is the bare dataset id. So a raw dataset and the same one with
        // filters get different provenance ids.
        if (regexes.size() > 0)
        {
            // sort regexes to "normalize" them so that their order does not
            // matter
            Collections.sort(regexes);
            appendix = "_" + StringUtils.join(regexes, "#");
        }
        info.setId(dataset.getId() + appendix);

        return info;
    }

    private Provenance buildDerivedDatasetProvenanceInformation(final Dataset dataset)
    {
        DerivedDatasetProvenance info = new DerivedDatasetProvenance();

        Module module = dataset.getModule();
        info.setModuleName(module.getName());
        info.setModuleVersion(module.getVersion());
        ArrayList<Provenance> inputs = new ArrayList<Provenance>();
        // Input order follows the iteration order of the module's input map, and the checker
        // compares inputs by position. A map without a stable order can therefore make equal
        // lineages compare as different.
        for (Dataset inputDataset : module.getInputDatasets().values())
        {
            // Each input is built recursively and may itself come from stored provenance, so a
            // dataset cycle would recurse without end.
            inputs.add(buildProvenance(inputDataset));
        }
        info.setInputs(inputs);

        return info;
    }
}
