/*
 * Holds one shared chain of token checkers, built once from the system auth setting, and accepts a
 * token when any checker in the chain accepts it.
 */
package ch.torrivo.bee.workflowmanager.rest.auth;

import ch.torrivo.bee.workflowmanager.SystemConfig;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationService implements IAuthenticate {
	private static final String OPENBIS_AUTH = "OPENBIS";

	private static final String NO_AUTH = "NONE";

	/**
	 * Must stay declared above the static block, which fills this instance's chain; reordering
	 * them would leave the instance null there.
	 */
	private static final AuthenticationService instance = new AuthenticationService();

	private AuthenticationService() {
	}

	public static AuthenticationService getInstance() {
		return instance;
	}

	private List<IAuthenticate> authChain = new ArrayList<IAuthenticate>();

	static {
		String systemAuthMethods = SystemConfig.getInstance().getSystemAuth();
		if (systemAuthMethods != null) {
			// Names are split on single spaces and matched case-sensitively, and unknown names are
			// skipped; a null or unmatched setting leaves the chain empty, so every token is
			// rejected.
			for (String authMethod : systemAuthMethods.split(" ")) {
				switch (authMethod) {
				case OPENBIS_AUTH:
					instance.authChain.add(new IAuthenticateAgainstOpenbis());
					break;
				case NO_AUTH:
					instance.authChain.add(new IAuthenticateAlways());
					break;
				}
			}
		}
	}

	@Override
	public boolean isValid(String token) {
		for (IAuthenticate authMethod : this.authChain) {
			if (authMethod.isValid(token)) {
				return true;
			}
		}
		return false;
	}

}
