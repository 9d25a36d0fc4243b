package ch.torrivo.cisd.openbis.generic.shared.api.v1.dto;

/**
 * Stand-in for the openBIS sample fetch option (openBIS can't be had here).
 */
public enum SampleFetchOption
{
    PROPERTIES
}
