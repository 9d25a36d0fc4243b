/*
 * Decides whether two provenance trees are equivalent by comparing their structure recursively.
 * areEquivalent first requires both objects to have the same runtime class. It then sends raw
 * provenances to an id comparison and derived ones to a comparison of module name, module version
 * and inputs, calling areEquivalent again for each pair of inputs. Inputs are paired by position,
 * so the same inputs in a different order compare as not equivalent.
 */
package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.DerivedDatasetProvenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.RawDatasetProvenance;

/***
 * A basic implementation for provenance equivalence checking. Simply compares
 * the two object trees.
 * 
 * <p>
 * 
 * This implementation will return false for Provenances that are <b>not</b>
 * comparable, e.g. Provenances that contain the same logical content but differ
 * in the order of the inputs.
 * 
 *
 */
public class BasicProvenanceEquivalenceChecker implements ProvenanceEquivalenceChecker
{

    @Override
    public boolean areEquivalent(Provenance provenance1, Provenance provenance2)
    {
        // if the provenance objects are of different classes we can say they
        // are not equal
        if (provenance1.getClass() != provenance2.getClass())
        {
            return false;
        }

        // Since the classes already match, checking only provenance1 picks the branch for both
        // objects, which is why the casts in the helpers also hold for provenance2.
        if (provenance1 instanceof RawDatasetProvenance)
        {
            return areRawProvenancesEquivalent(provenance1, provenance2);
        }

        if (provenance1 instanceof DerivedDatasetProvenance)
        {
            return areDerivedProvenancesEquivalent(provenance1, provenance2);
        }

        // Reached for any other Provenance subclass, including when both arguments share that
        // subclass.
        throw new IllegalArgumentException("Provenance " + provenance1 + " is of a not handled type.");
    }

    private boolean areDerivedProvenancesEquivalent(Provenance provenance1, Provenance provenance2)
    {
        DerivedDatasetProvenance derivedProvenance1 =
                (DerivedDatasetProvenance) provenance1;
        DerivedDatasetProvenance derivedProvenance2 =
                (DerivedDatasetProvenance) provenance2;

        if (false == derivedProvenance1.getModuleName().equals(derivedProvenance2.getModuleName()))
        {
            return false;
        }

        // The check fails only when matches fails in both directions, so a match from either side
        // is enough.
        if ((false == derivedProvenance1.getModuleVersion().matches(derivedProvenance2.getModuleVersion())) &&
                (false == derivedProvenance2.getModuleVersion().matches(derivedProvenance1.getModuleVersion())))
        {
            return false;
        }
        // Sizes are compared first so the loop below can read both input lists at the same index
        // without going past the end of either.
        if (derivedProvenance1.getInputs().size() != derivedProvenance2.getInputs().size())
        {
            return false;
        }

        for (int i = 0; i < derivedProvenance1.getInputs().size(); i++)
        {
            Provenance inputOfDerivedProvenance1 = derivedProvenance1.getInputs().get(i);
            Provenance inputOfDerivedProvenance2 = derivedProvenance2.getInputs().get(i);

            // A mismatch at any depth of nesting returns false at once; two derived provenances
            // with equal module data and empty input lists count as equivalent.
            if (false == areEquivalent(inputOfDerivedProvenance1, inputOfDerivedProvenance2))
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
