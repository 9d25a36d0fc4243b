package ch.torrivo.bee.webclient.model;

import java.io.Serializable;

/**
 * A workflow dataset of openBIS that can be submitted: its code, name and version, the link to its
 * workflow file and the e-mail attribute of the workflow (e.g. "${api.email}").
 */
public class WorkflowBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The code is what getWorkflowId hands to submission; the name is what the selection matches
     * on.
     */
    private final String code;

    private final String name;

    private final String version;

    /**
     * Set after construction, so link and e-mail stay null until filled.
     */
    private String link;

    private String email;

    public WorkflowBean(String code, String name, String version)
    {
        this.code = code;
        this.name = name;
        this.version = version;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }
}
