/*
 * Stores nothing and reads nothing: save and load both return null, so ProvenanceBuilder always
 * rebuilds provenance from the dataset.
 */
package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;

public class NullProvenanceSerializer implements ProvenanceSerializer
{

    @Override
    public String save(Provenance provenance)
    {
        return null;
    }

    @Override
    public Provenance load(String serializedProvenance)
    {
        return null;
    }

}
