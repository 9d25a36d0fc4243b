package ch.torrivo.bee.workflowmanager.equivalence.model;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object for provenance information about derived datasets.
 *
 */
@XmlRootElement(name = "derived")
@XmlAccessorType(XmlAccessType.FIELD)
public class DerivedDatasetProvenance implements Provenance {

    @XmlAttribute(name = "name")
    private String moduleName;

    @XmlAttribute(name = "version")
    private String moduleVersion;

    /**
     * Any element is accepted, so both raw and derived provenances can nest as inputs.
     */
    @XmlElementWrapper(name = "inputs")
    @XmlAnyElement(lax = true)
    private List<Provenance> inputs;

    /**
     * @return the name of the module that produces associated dataset
     */
    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    /**
     * @return the version of the module that produces associated dataset
     */
    public String getModuleVersion()
    {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion)
    {
        this.moduleVersion = moduleVersion;
    }

    /**
     * @return the inputs of modules that produce associated dataset
     */
    public List<Provenance> getInputs()
    {
        return inputs;
    }

    public void setInputs(List<Provenance> inputs)
    {
        this.inputs = inputs;
        // Sorts the caller's list in place, so the stored list and the argument are the same
        // object. Raw inputs come first, ordered by id, then derived ones by module name; this
        // fixed order lets the equivalence check compare inputs pairwise by index. A null list
        // throws here.
        Collections.sort(inputs, new ProvenanceComparator());
    }

}
