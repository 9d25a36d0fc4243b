/*
 * Groups the validation rules of one level, MODULE or TASK, for a module's output. JAXB reads the
 * level as text and the rules as repeated validation elements. init converts the level and then
 * initialises each rule, and ModuleConfig uses the converted level to keep one group per level.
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

/**
 * JAVA object containing all necessary information to create all validation
 * rules for a dataset
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validations", propOrder =
{ "validations" })
public class ValidationsConfig
{

    public enum Level
    {
        MODULE, TASK
    };

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ValidationsConfig.class);

    @XmlAttribute(name = "level", required = true)
    private String levelName;

    @XmlTransient
    private Level level;

    @XmlElement(name = "validation")
    private List<ValidationConfig> validations = new ArrayList<ValidationConfig>();

    // The match is case-insensitive, so "task" gives TASK; an unknown value is logged and thrown
    // as WorkflowException.
    public void setLevel(String level) throws WorkflowException
    {
        try
        {
            this.level = Level.valueOf(level.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the attribute 'mode' in the 'validations' element: the specified value '{}' is not allowed. Please check the workflow XML file.", level);
            throw new WorkflowException("Error while reading in workflow description file the attribute 'mode' in the 'validations' element: the specified value '" + level + "' is not allowed. Please check the workflow XML file.", e);
        }
    }

    public Level getLevel()
    {
        return level;
    }

    public void setValidations(List<ValidationConfig> validations)
    {
        this.validations = validations;
    }

    public List<ValidationConfig> getValidations()
    {
        return validations;
    }

    // Sets the level before touching the rules, so a bad level throws before any rule is checked.
    // A rule error stops the loop and leaves the later rules unconverted.
    public void init() throws WorkflowException
    {
        this.setLevel(levelName);

        for (ValidationConfig validationConfig : this.validations)
        {
            validationConfig.init();
        }
    }

}
