package ch.torrivo.bee.workflowmanager.equivalence.model;

/**
 *
 *         Interface for serializable provenance information for a dataset. Implementing classes wrap data required to
 *         serialize data the information need in order to check the equivalence between two datasets (their provenance
 *         information should match).
 */
public interface Provenance
{
}
