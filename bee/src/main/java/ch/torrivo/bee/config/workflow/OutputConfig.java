/*
 * Holds the output section of a module as JAXB reads it: a datasets wrapper containing dataset
 * elements, followed by validations elements placed directly under output. Both lists start empty
 * rather than null, and ModuleConfig.init walks both of them.
 */
package ch.torrivo.bee.config.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAVA object containing all necessary information to create the folder for
 * output datasets
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "output", propOrder =
{ "datasets", "validations" })
public class OutputConfig
{
    @XmlElementWrapper(name = "datasets")
    @XmlElement(name = "dataset")
    private List<DatasetConfig> datasets = new ArrayList<DatasetConfig>();

    // There is no wrapper here: each validations element is a direct child of output, and
    // ModuleConfig allows one per level.
    @XmlElement(name = "validations")
    private List<ValidationsConfig> validations = new ArrayList<ValidationsConfig>();

    public void setDatasets(List<DatasetConfig> datasets)
    {
        this.datasets = datasets;
    }

    public List<DatasetConfig> getDatasets()
    {
        return datasets;
    }

    public void setValidations(List<ValidationsConfig> validations)
    {
        this.validations = validations;
    }

    public List<ValidationsConfig> getValidations()
    {
        return validations;
    }
}
