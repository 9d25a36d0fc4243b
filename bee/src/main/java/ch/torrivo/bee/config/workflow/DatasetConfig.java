/*
 * Describes one dataset of a workflow. JAXB stores the stage, store and relevant attributes as raw
 * strings, and init() parses them into booleans whose defaults are stage true, store false and
 * relevant true. The three setters share one rule: null or an empty string keeps the default,
 * "true" or "false" in any case sets the value, and any other text is logged and thrown as
 * WorkflowException. The files entries collect in a list in document order.
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataset", propOrder =
        { "files" })
public class DatasetConfig
{

    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, DatasetConfig.class);

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "type")
    private String type;

    @XmlAttribute(name = "stage")
    private String stageValue;

    // Stays true when the stage attribute is missing or empty.
    @XmlTransient
    private boolean stage = true;

    @XmlAttribute(name = "store")
    private String storeValue;

    // Stays false when the store attribute is missing or empty.
    @XmlTransient
    private boolean store = false;

    @XmlAttribute(name = "relevant")
    private String relevantValue;

    // Stays true when the relevant attribute is missing or empty.
    @XmlTransient
    private boolean relevant = true;

    // Has no annotation, but field access binds it to repeated "files" elements, the only element
    // named in propOrder.
    private List<FilesConfig> files = new ArrayList<FilesConfig>();

    @XmlAttribute(name = "dropbox")
    private String dropbox;

    public DatasetConfig()
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    // Examples: "TRUE" sets true, "False" sets false, "" keeps the current value, and "yes"
    // throws.
    public void setStage(String stage) throws WorkflowException
    {
        if (stage == null)
        {
            return;
        }

        // The explicit check is needed because Boolean.parseBoolean returns false for any text
        // other than "true". Without it, "yes" would quietly become false.
        if ("true".equalsIgnoreCase(stage) || "false".equalsIgnoreCase(stage))
        {
            this.stage = Boolean.parseBoolean(stage);
        } else if (false == stage.isEmpty())
        {
            operationLogger.error("Error while reading in workflow description file the "
                    + "input dataset 'stage' attribute: the specified value '{}' must be one "
                    + "of 'true' or 'false', case insensitive. " + "Please check the workflow XML file.",
                    stage);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "input dataset 'stage' attribute: the specified value '" + stage + "' must be one "
                    + "of 'true' or 'false', case insensitive. " + "Please check the workflow XML file.");
        }
    }

    public boolean getStage()
    {
        return stage;
    }

    // Follows the same rule as setStage, so "True" sets true, null or "" keeps false, and "1"
    // throws.
    public void setStore(String store) throws WorkflowException
    {
        if (store == null)
        {
            return;
        }

        if ("true".equalsIgnoreCase(store) || "false".equalsIgnoreCase(store))
        {
            this.store = Boolean.parseBoolean(store);
        } else if (false == store.isEmpty())
        {
            operationLogger.error("Error while reading in workflow description file the "
                    + "output dataset 'store' attribute: the specified value '{}' must be one "
                    + "of 'true' or 'false', case insensitive. " + "Please check the workflow XML file.",
                    store);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "output dataset 'store' attribute: the specified value '" + store + "' must be one "
                    + "of 'true' or 'false', case insensitive. " + "Please check the workflow XML file.");
        }
    }

    public boolean getStore()
    {
        return store;
    }

    // Follows the same rule as setStage, so "FALSE" sets false, null or "" keeps true, and "no"
    // throws.
    public void setRelevant(String relevant) throws WorkflowException
    {
        if (relevant == null)
        {
            return;
        }

        if ("true".equalsIgnoreCase(relevant) || "false".equalsIgnoreCase(relevant))
        {
            this.relevant = Boolean.parseBoolean(relevant);
        } else if (false == relevant.isEmpty())
        {
            operationLogger.error("Error while reading in workflow description file the "
                    + "output dataset 'relevant' attribute: the specified value '{}' must be one "
                    + "of 'true' or 'false', case insensitive. " + "Please check the workflow XML file.",
                    relevant);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "output dataset 'relevant' attribute: the specified value '" + relevant
                    + "' must be one " + "of 'true' or 'false', case insensitive. "
                    + "Please check the workflow XML file.");
        }
    }

    public boolean isRelevant()
    {
        return relevant;
    }

    // Appends to the list as given, with no null check and no removal of duplicates.
    public void addFiles(FilesConfig files)
    {
        this.files.add(files);
    }

    // Returns the live list, so changes made by callers change this config.
    public List<FilesConfig> getFiles()
    {
        return files;
    }

    // Must run after unmarshalling, since JAXB sets only the raw strings. The first invalid
    // attribute throws, and the attributes after it stay unparsed.
    public void init() throws WorkflowException
    {
        setStage(stageValue);
        setStore(storeValue);
        setRelevant(relevantValue);
    }

    public void setDropbox(String dropbox)
    {
        this.dropbox = dropbox;
    }

    public String getDropbox()
    {
        return dropbox;
    }
}
