/*
 * Decides whether two provenance trees describe equivalent datasets by walking them in parallel.
 * The public method checks that both nodes have the same class and dispatches on it. The raw case
 * compares ids, and the derived case compares module name, version and inputs, recursing back into
 * areEquivalent for each input pair. Any other Provenance class is rejected with an
 * IllegalArgumentException.
 */
package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.DerivedDatasetProvenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.RawDatasetProvenance;

public class BasicProvenanceEquivalenceChecker implements ProvenanceEquivalenceChecker
{

    @Override
    public boolean areEquivalent(Provenance provenance1, Provenance provenance2)
    {
        // if provenances are of different types then they aren't equivalent
        if (provenance1.getClass() != provenance2.getClass())
        {
            return false;
        }

        if (provenance1 instanceof RawDatasetProvenance)
        {
            return areRawProvenancesEquivalent(provenance1,
                    provenance2);

        } else if (provenance1 instanceof DerivedDatasetProvenance)
        {
            return areDerivedProvenancesEquivalent(provenance1, provenance2);
        } else
        {
            throw new IllegalArgumentException("Provenance " + provenance1
                    + " is of a not handled type.");
        }

    }

    private boolean areDerivedProvenancesEquivalent(Provenance provenance1,
            Provenance provenance2)
    {
        final DerivedDatasetProvenance derivedProvenance1 =
                (DerivedDatasetProvenance) provenance1;
        final DerivedDatasetProvenance derivedProvenance2 =
                (DerivedDatasetProvenance) provenance2;
        if (!derivedProvenance1.getModuleName().equals(
                derivedProvenance2.getModuleName()))
        {
            return false;
        }
        // Versions are compared with String.matches, so either side may act as a regular
        // expression for the other: "1\\..*" accepts "1.4", and equal plain versions match each
        // other. The provenances differ only when neither direction matches.
        if (!derivedProvenance1.getModuleVersion().matches(
                derivedProvenance2.getModuleVersion())
                && !derivedProvenance2.getModuleVersion().matches(
                        derivedProvenance1.getModuleVersion()))
        {
            return false;
        }
        if (derivedProvenance1.getInputs().size() != derivedProvenance2.getInputs()
                .size())
        {
            return false;
        }

        // Inputs are paired by index, so the result depends on both lists being in the same order,
        // which setInputs gives by sorting with ProvenanceComparator.
        for (int i = 0; i < derivedProvenance1.getInputs().size(); i++)
        {

            final Provenance inputOfDerivedProvenance1 =
                    derivedProvenance1.getInputs().get(i);
            final Provenance inputOfDerivedProvenance2 =
                    derivedProvenance2.getInputs().get(i);
            if (!areEquivalent(inputOfDerivedProvenance1,
                    inputOfDerivedProvenance2))
            {
                return false;
            }
        }
        return true;
    }

    private boolean areRawProvenancesEquivalent(Provenance provenance1, Provenance provenance2)
    {
        RawDatasetProvenance rawProvenance1 = (RawDatasetProvenance) provenance1;
        RawDatasetProvenance rawProvenance2 = (RawDatasetProvenance) provenance2;
        return rawProvenance1.getId().equals(rawProvenance2.getId());
    }
}
