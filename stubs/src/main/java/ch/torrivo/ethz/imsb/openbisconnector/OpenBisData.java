package ch.torrivo.ethz.imsb.openbisconnector;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the openBIS connector's dataset row (the connector can't be had here): the
 * attributes of one dataset by name.
 */
public class OpenBisData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<String, String> attributes = new TreeMap<String, String>();

    public OpenBisData(Map<String, String> attributes)
    {
        this.attributes.putAll(attributes);
    }

    public String getValue(String attributeName)
    {
        return attributes.get(attributeName);
    }

    public Set<String> getAttributeNames()
    {
        return attributes.keySet();
    }
}
