/*
 * Holds one files entry of a dataset: a directory taken from in_dir and a regex taken from the
 * regex attribute, both copied straight from XML.
 */
package ch.torrivo.bee.config.workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "files")
public class FilesConfig
{

    @XmlAttribute(name = "in_dir")
    private String inDir = "";

    @XmlAttribute(name = "regex")
    private String regex;

    public FilesConfig()
    {
    }

    public String getInDir()
    {
        return inDir;
    }

    public void setInDir(String inDir)
    {
        this.inDir = inDir;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
    }
}
