/*
 * Contract for one token check: return true when the token is accepted.
 */
package ch.torrivo.bee.workflowmanager.rest.auth;

public interface IAuthenticate {
	public boolean isValid(String token);
}
