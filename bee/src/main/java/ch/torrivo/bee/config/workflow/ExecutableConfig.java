/*
 * Holds an executable's path and its argument list from workflow XML. init() initialises each arg
 * and collects the dataset names referred to by args whose value starts with "dataset:".
 * datasetNames is not bound to XML and is filled only by init().
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "executable", propOrder =
        { "path", "args" })
public class ExecutableConfig
{

    @XmlElement
    private String path;

    @XmlElementWrapper(name = "args")
    @XmlElement(name = "arg")
    private List<ArgConfig> args = new ArrayList<ArgConfig>();

    // Fills only through addDatasetName during init(). Calling init() twice appends the same names
    // again.
    @XmlTransient
    private List<String> datasetNames = new ArrayList<String>();

    public ExecutableConfig()
    {
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    // Replaces the list, but datasetNames is not recomputed until init() runs.
    public void setArgs(List<ArgConfig> args)
    {
        this.args = args;
    }

    public List<ArgConfig> getArgs()
    {
        return args;
    }

    // For a value "dataset:raw" it adds "raw"; other values add nothing. A null value fails at
    // startsWith.
    public void addDatasetName(ArgConfig arg)
    {
        if (arg.getValue().startsWith("dataset" + ArgConfig.VALUE_SEPARATOR))
        {
            this.datasetNames.add(arg.getValue().substring(
                    ("dataset" + ArgConfig.VALUE_SEPARATOR).length()));
        }
    }

    public List<String> getDatasetNames()
    {
        return datasetNames;
    }

    public void init() throws WorkflowException
    {
        for (ArgConfig arg : args)
        {
            // Runs before addDatasetName so the arg's type is checked first. An invalid type stops
            // the loop, leaving the names of later args uncollected.
            arg.init();
            addDatasetName(arg);
        }
    }
}
