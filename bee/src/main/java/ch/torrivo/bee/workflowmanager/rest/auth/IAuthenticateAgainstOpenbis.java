/*
 * Checks a token by asking a remote openBIS general information service whether that token's
 * session is active, using one service proxy created per instance.
 */
package ch.torrivo.bee.workflowmanager.rest.auth;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.rest.ProcessesInterfaceResource;
import ch.torrivo.cisd.openbis.common.api.client.ServiceFinder;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.IGeneralInformationService;

import org.slf4j.Logger;

public class IAuthenticateAgainstOpenbis implements IAuthenticate {

	private static final Logger applicationLogger = LoggerCreator.getLogger(
			LoggerFunction.APPLICATION, ProcessesInterfaceResource.class);

	private IGeneralInformationService infoService = null;

	public IAuthenticateAgainstOpenbis() {
		ServiceFinder serviceFinder = new ServiceFinder("openbis",
				"/rmi-general-information-v1");
		// The configured base URL gets "/openbis" appended before it is handed to the service
		// finder, together with the service name and path above.
		String openbisUrl = SystemConfig.getInstance().getOpenbisUrl()
				+ "/openbis";
		infoService = serviceFinder.createService(
				IGeneralInformationService.class, openbisUrl);
	}

	@Override
	public boolean isValid(String token) {
		// Any failure of the remote call is logged and counted as a rejection, so the chain moves
		// on to its next checker.
		try {
			return infoService.isSessionActive(token);
		} catch (Exception e) {
			applicationLogger.error("Could not check session in openBIS", e);
			return false;
		}
	}

}
