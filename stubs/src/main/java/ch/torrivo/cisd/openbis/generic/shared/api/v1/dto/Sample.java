package ch.torrivo.cisd.openbis.generic.shared.api.v1.dto;

import java.util.Map;

/**
 * Stand-in for the openBIS sample (openBIS can't be had here): its properties.
 */
public class Sample
{
    private final Map<String, String> properties;

    public Sample(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}
