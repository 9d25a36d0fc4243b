/*
 * Defines the two host kinds and the lowercase strings that stand for them in workflow XML.
 * fromValue finds a constant by that string and throws IllegalArgumentException when nothing
 * matches.
 */
package ch.torrivo.bee.config;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "host")
@XmlEnum
public enum Host
{

    @XmlEnumValue("local_host")
    LOCAL_HOST("local_host"),

    @XmlEnumValue("cluster_host")
    CLUSTER_HOST("cluster_host");

    private final String value;

    private Host(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Compares against the XML string, not the constant name, so "local_host" matches but
     * "LOCAL_HOST" throws, and so does null.
     */
    public static Host fromValue(String v)
    {
        for (Host c : Host.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
