/*
 * Describes one check on a dataset's output: a mode, comparator, target value and fail status,
 * plus optional sub-directory and regex filters. JAXB fills the raw attribute strings and the int
 * target. init then converts mode, comparator and fail status into enums, so their getters return
 * null until init runs. The conversion upper-cases the text, which makes the values
 * case-insensitive, and an unknown value is logged and thrown as WorkflowException.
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

/**
 * JAVA object containing all necessary information to create a new validation
 * rule for a dataset
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validation")
public class ValidationConfig
{

    public enum Mode
    {
        COUNT, SIZE, CONTENT;
    };

    public enum Comparator
    {
        EQUAL, GREATER, LESS, NOT_EQUAL, GREATER_OR_EQUAL, LESS_OR_EQUAL
    };

    public enum FailStatus
    {
        VALIDATION_ERROR, VALIDATION_WARNING
    };

    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ValidationConfig.class);

    @XmlAttribute(name = "mode", required = true)
    private String modeName;

    @XmlTransient
    private Mode mode;

    @XmlAttribute(name = "sub_dir")
    private String subDir = "";

    @XmlAttribute(name = "regex")
    private String regex = "";

    @XmlAttribute(name = "content_regex")
    private String contentRegex = "";

    @XmlAttribute(name = "comparator", required = true)
    private String comparatorName;

    @XmlTransient
    private Comparator comparator;

    /**
     * Stays -1 when the attribute is absent; JAXB parses the attribute straight into this int
     * field.
     */
    @XmlAttribute(name = "target_value")
    private int targetValue = -1;

    @XmlAttribute(name = "fail_status", required = true)
    private String failStatusName;

    @XmlTransient
    private FailStatus failStatus;

    @XmlAttribute(name = "fail_message")
    private String failMessage = "";

    /**
     * For example, "count" becomes COUNT and "average" throws. Only IllegalArgumentException is
     * caught, so a null name propagates as NullPointerException.
     */
    public void setMode(String mode) throws WorkflowException
    {
        try
        {
            this.mode = Mode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the validation 'mode' element: the specified value '{}' is not allowed. Please check the workflow XML file.", mode);
            throw new WorkflowException("Error while reading in workflow description file the validation 'mode' element: the specified value '" + mode + "' is not allowed. Please check the workflow XML file.", e);
        }
    }

    public Mode getMode()
    {
        return mode;
    }

    public void setSubDir(String subDir)
    {
        this.subDir = subDir;
    }

    public String getSubDir()
    {
        return subDir;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setContentRegex(String contentRegex)
    {
        this.contentRegex = contentRegex;
    }

    public String getContentRegex()
    {
        return contentRegex;
    }

    /**
     * Names must match including underscores: "greater_or_equal" gives GREATER_OR_EQUAL, while
     * "greater or equal" throws.
     */
    public void setComparator(String comparator) throws WorkflowException
    {
        try
        {
            this.comparator = Comparator.valueOf(comparator.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the validation 'comparator' element: the specified value '{}' is not allowed. Please check the workflow XML file.",
                    comparator);
            throw new WorkflowException("Error while reading in workflow description file the validation 'comparator' element: the specified value '"
                    + comparator + "' is not allowed. Please check the workflow XML file.", e);
        }
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    /**
     * Accepts only integers that Integer.parseInt can parse, such as "10" or "-3". Text like "1.5"
     * or "ten" is logged and rethrown as a WorkflowException.
     */
    public void setTargetValue(String targetValue) throws WorkflowException
    {
        try
        {
            this.targetValue = Integer.parseInt(targetValue);
        } catch (NumberFormatException e)
        {
            operationLogger.error("Error while reading in workflow description file the validation 'target_value' element: the specified value '{}' is not a number. Please check the workflow XML file.",
                    targetValue);
            throw new WorkflowException("Error while reading in workflow description file the validation 'target_value' element: the specified value '"
                    + targetValue + "' is not a number. Please check the workflow XML file.", e);
        }
    }

    public int getTargetValue()
    {
        return targetValue;
    }

    /**
     * For example, "validation_warning" gives VALIDATION_WARNING.
     */
    public void setFailStatus(String failStatus) throws WorkflowException
    {
        try
        {
            this.failStatus = FailStatus.valueOf(failStatus.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the validation 'fail_status' element: the specified value '{}' is not allowed. Please check the workflow XML file.",
                    failStatus);
            throw new WorkflowException("Error while reading in workflow description file the validation 'fail_status' element: the specified value '"
                    + failStatus + "' is not allowed. Please check the workflow XML file.", e);
        }
    }

    public FailStatus getFailStatus()
    {
        return failStatus;
    }

    public void setFailMessage(String failMessage)
    {
        this.failMessage = failMessage;
    }

    public String getFailMessage()
    {
        return failMessage;
    }

    /**
     * Converts the three strings in this order, so a bad mode throws before the comparator and
     * fail status are read. targetValue is left alone, since JAXB has already set it as an int.
     */
    public void init() throws WorkflowException
    {
        this.setMode(modeName);
        this.setComparator(comparatorName);
        this.setFailStatus(failStatusName);
    }

}
