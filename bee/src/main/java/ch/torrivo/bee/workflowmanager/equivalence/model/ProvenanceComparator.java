/*
 * Orders provenances so that raw ones come first, sorted by id, followed by derived ones sorted by
 * module name. DerivedDatasetProvenance.setInputs uses it to put input lists in a fixed order.
 */
package ch.torrivo.bee.workflowmanager.equivalence.model;

import java.util.Comparator;

public class ProvenanceComparator implements Comparator<Provenance> {

    @Override
    public int compare(Provenance o1, Provenance o2)
    {
        if(o1 instanceof RawDatasetProvenance)
        {
            if(o2 instanceof RawDatasetProvenance)
            {
                RawDatasetProvenance r1 = (RawDatasetProvenance) o1;
                RawDatasetProvenance r2 = (RawDatasetProvenance) o2;
                return r1.getId().compareTo(r2.getId());
            }
            else
            {
                return -1; // raw before derived
            }
        }
        else if(o2 instanceof RawDatasetProvenance)
        {
            return 1;
        }
        // Anything that is not raw is cast to the derived type here; two derived entries with the
        // same module name compare as 0.
        DerivedDatasetProvenance d1 = (DerivedDatasetProvenance) o1;
        DerivedDatasetProvenance d2 = (DerivedDatasetProvenance) o2;
        return d1.getModuleName().compareTo(d2.getModuleName());
    }
}
