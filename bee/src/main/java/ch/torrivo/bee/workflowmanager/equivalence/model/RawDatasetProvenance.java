package ch.torrivo.bee.workflowmanager.equivalence.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object for provenance information about raw datasets: a raw dataset is known by its id.
 *
 */
@XmlRootElement(name = "raw")
@XmlAccessorType(XmlAccessType.FIELD)
public class RawDatasetProvenance implements Provenance {

    /**
     * With FIELD access the field itself is bound, written as the "id" attribute of the "raw"
     * element.
     */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * @return the id of the raw dataset
     */
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

}
