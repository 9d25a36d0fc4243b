/*
 * Accepts every token, including null or empty, without checking it.
 */
package ch.torrivo.bee.workflowmanager.rest.auth;

public class IAuthenticateAlways implements IAuthenticate {

	@Override
	public boolean isValid(String token) {
		return true;
	}

}
