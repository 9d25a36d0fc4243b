/*
 * Session-scoped JSF bean that builds one OpenBisInputAccess per user session. It connects with
 * the credentials and service URL held by the injected AuthenticationService.
 */
package ch.torrivo.bee.webclient.service;

import ch.torrivo.bee.webclient.auth.AuthenticationService;
import ch.torrivo.bee.webclient.service.impl.openbis.OpenBisInputAccess;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisConnection;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.SessionScoped;

@ManagedBean
@SessionScoped
public class InputAccessFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManagedProperty("#{authenticationService}")
	private AuthenticationService authenticationService;

	private InputAccess openBisInputAccess;

	@PostConstruct
	public void init() {
		// Credentials are read once, when the bean is constructed; later changes to the
		// authentication service are not picked up.
		openBisInputAccess = new OpenBisInputAccess(new OpenBisConnection(authenticationService.getUser(),
				authenticationService.getPassword(), authenticationService.getAuthenticationServiceUrl()));
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public InputAccess getInputAccess() {
		return openBisInputAccess;
	}
}
