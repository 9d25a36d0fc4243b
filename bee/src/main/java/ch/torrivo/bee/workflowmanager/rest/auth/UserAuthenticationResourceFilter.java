/*
 * Guards Jersey requests by reading the auth token from the query string, or else from the form,
 * and letting the request through only if the shared authentication service accepts it; otherwise
 * the client gets 401.
 */
package ch.torrivo.bee.workflowmanager.rest.auth;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class UserAuthenticationResourceFilter implements ResourceFilter {
	
	public static final String TOKEN = "auth";
	
	@Override
	public ContainerRequestFilter getRequestFilter() {
		return new ContainerRequestFilter() {
			@Override
			public ContainerRequest filter(ContainerRequest request) {
				String token = request.getQueryParameters().getFirst(TOKEN);
				// An empty query value counts as missing, so ?auth= falls through to the form
				// parameter.
				if (token == null || token.length() == 0) {
					// the token was not given as a query parameter, check the form if there
					token = request.getFormParameters().getFirst(TOKEN);
				}
				// The token may still be null here; whether that passes depends on the configured
				// chain.
				if (AuthenticationService.getInstance().isValid(token)) {
					return request;
				}
				throw new WebApplicationException(Response.Status.UNAUTHORIZED);
			}
		};
	};
	
	@Override
	public ContainerResponseFilter getResponseFilter() {
		return null; // no response filter
	};
	
}
