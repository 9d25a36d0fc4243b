/*
 * Serializable bean marked as an XML root element that carries a task's id, whether its logs are
 * available, and its standard output and error as whole strings.
 */
package ch.torrivo.bee.workflowmanager.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Transfer object of the REST interface: the standard output and error of a task.
 */
@XmlRootElement
public class TaskLogsDTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * False by default; nothing here ties stdOut and stdErr to this flag, so they may be null
     * whichever way it is set.
     */
    private boolean available;

    private String stdOut;

    private String stdErr;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public String getStdOut()
    {
        return stdOut;
    }

    public void setStdOut(String stdOut)
    {
        this.stdOut = stdOut;
    }

    public String getStdErr()
    {
        return stdErr;
    }

    public void setStdErr(String stdErr)
    {
        this.stdErr = stdErr;
    }
}
