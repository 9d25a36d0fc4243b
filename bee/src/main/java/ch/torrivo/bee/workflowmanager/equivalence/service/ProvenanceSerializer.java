package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;

/**
 * Interface for classes that are able to serialize provenance information to string format
 *
 */
public interface ProvenanceSerializer
{
    /**
     * Saves {@link Provenance} information as a string
     */
    String save(Provenance provenance);
    /**
     * Loads and returns the provenance information from given string
     * @param serializedProvenance string with provenance information represented as a string
     * @return Provenance information for a given dataset
     */
    public Provenance load(String serializedProvenance);
}
