package ch.torrivo.bee.config.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAVA object containing the input datasets of a workflow
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "input")
public class InputConfig
{
    // The dataset elements appear directly under input.
    @XmlElement(name = "dataset")
    private List<DatasetConfig> datasets = new ArrayList<DatasetConfig>();

    /**
     * Replaces the list wholesale; passing null makes getDatasets return null.
     */
    public void setDatasets(List<DatasetConfig> datasets)
    {
        this.datasets = datasets;
    }

    /**
     * Returns the live list.
     */
    public List<DatasetConfig> getDatasets()
    {
        return datasets;
    }
}
