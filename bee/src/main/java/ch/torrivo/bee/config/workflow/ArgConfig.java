/*
 * Holds one argument of an executable as read from workflow XML. JAXB writes name, value, selector
 * and the raw typeName string straight into the fields, so init() must be called afterwards to
 * turn typeName into the Type enum. Until then getType() returns null.
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "arg")
public class ArgConfig
{
    /**
     * Joins a prefix to a name in an arg value, for example "dataset:reads", which
     * ExecutableConfig cuts down to "reads".
     */
    public static final String VALUE_SEPARATOR = ":";

    public static final String DATASET_PREFIX = "dataset";

    public static final String MODULEDIR_PREFIX = "moduledir";

    public static enum Type
    {
        STRING, PATH
    }

    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, ArgConfig.class);

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type", required = true)
    private String typeName;

    /**
     * Not bound to XML; it is set only by setType, which init() calls.
     */
    @XmlTransient
    private Type type;

    @XmlAttribute(name = "value")
    private String value;

    @XmlAttribute(name = "selector")
    private String selector;

    public ArgConfig()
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

    /**
     * Upper-cases the text and matches it to a constant name, so "path" and "Path" both give PATH.
     * Any other text is logged and rethrown as WorkflowException. A null argument reaches
     * toUpperCase and fails there with NullPointerException.
     */
    public void setType(String type) throws WorkflowException
    {
        try
        {
            this.type = Type.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger
                    .error("Error while reading in workflow description file the "
                            + "arg 'type' attribute: the specified value '{}' is not allowed. "
                            + "Please check the workflow XML file.", type);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "arg 'type' attribute: the specified value '" + type + "' is not allowed. "
                    + "Please check the workflow XML file.", e);
        }

    }

    public Type getType()
    {
        return type;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public String getSelector()
    {
        return selector;
    }

    public void setSelector(String selector)
    {
        this.selector = selector;
    }

    /**
     * Must run after unmarshalling, because JAXB fills typeName through the field and never calls
     * setType.
     */
    public void init() throws WorkflowException
    {
        setType(typeName);
    }
}
