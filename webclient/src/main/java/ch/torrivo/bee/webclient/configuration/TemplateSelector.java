/*
 * Chooses the page template per view: the null-header template when the authentication service
 * resolves a user from the session id, and the small-header template otherwise.
 */
package ch.torrivo.bee.webclient.configuration;

import ch.torrivo.bee.webclient.auth.AuthenticationService;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

@ManagedBean
@ViewScoped
public class TemplateSelector
{

    @ManagedProperty("#{authenticationService}")
    private AuthenticationService authenticationService;

    public void setAuthenticationService(AuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }

    public String getTemplate()
    {

        // Only a null result selects the small header; any non-null user picks the null-header
        // template.
        if (authenticationService.getUserFromSessionId() != null)
        {
            return "/templates/nullHeaderTemplate.xhtml";
        } else
        {
            return "/templates/smallHeaderTemplate.xhtml";
        }
    }

}
