package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;

/**
 * Implementations decide whether two provenances describe equivalent datasets; the basic one
 * throws for unknown types.
 */
public interface ProvenanceEquivalenceChecker
{
    /**
     * Method checks whether two provenances correspond to equivalent datasets
     */
    boolean areEquivalent(Provenance provenance1, Provenance provenance2);
}
