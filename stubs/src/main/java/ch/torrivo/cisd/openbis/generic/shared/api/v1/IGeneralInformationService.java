package ch.torrivo.cisd.openbis.generic.shared.api.v1;

/**
 * Stand-in for the openBIS general information service (openBIS can't be had here).
 */
public interface IGeneralInformationService
{
    boolean isSessionActive(String sessionToken);
}
