/*
 * Holds one name/value pair from a module's params list, which ModuleConfig.init copies into its
 * parameter map. The setter checks the name against the keys of ParamName; the value is stored
 * without any check.
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

/**
 * JAVA object containing all necessary information to create a specific
 * parameter for a module
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "param")
public class ParamConfig
{
    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, ParamConfig.class);

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "value")
    private String value;

    /**
     * Accepts only a non-empty name equal to a ParamName key, such as "indexes_per_job". The
     * constant name "INDEXES_PER_JOB" is rejected, because getEnum compares against the keys. Each
     * failure is logged, thrown as WorkflowException, and leaves the field unchanged. With field
     * access, JAXB writes the name field directly, so this check applies to callers of the setter.
     */
    public void setName(String name) throws WorkflowException
    {
        if (name != null && !name.isEmpty())
        {
            if (ParamName.getEnum(name) != null)
            {
                this.name = name;
            }
            else
            {
                operationLogger.error(
                        "Error while reading workflow description file: the " + name
                                + " param doesn't supported . Please check the workflow XML file.");
                throw new WorkflowException(
                        "Error while reading workflow description file: the " + name
                                + " param doesn't supported . Please check the workflow XML file.");
            }
        }
        else
        {
            operationLogger.error(
                    "Error while reading workflow description file: the 'name' attibute in the 'param' element can not be empty. Please check the workflow XML file.");
            throw new WorkflowException(
                    "Error while reading workflow description file: the 'name' attibute in the 'param' element can not be empty. Please check the workflow XML file.");
        }
    }

    /**
     * @return name of the module parameter
     */
    public String getName()
    {
        return name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * @return value of the module parameter
     */
    public String getValue()
    {
        return value;
    }

}
