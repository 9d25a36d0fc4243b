package ch.torrivo.bee.webclient.auth;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.configuration.WebClientConfiguration;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisConnection;

import java.io.Serializable;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.slf4j.Logger;

/**
 * The user of the session: signs in against openBIS from the login page, or comes with an openBIS
 * sessionId that LoginFilter has checked.
 */
@ManagedBean
@SessionScoped
public class AuthenticationService implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, AuthenticationService.class);

    @ManagedProperty("#{webClientConfiguration}")
    private transient WebClientConfiguration webClientConfiguration;

    private String user;

    private String password;

    public void setWebClientConfiguration(WebClientConfiguration webClientConfiguration)
    {
        this.webClientConfiguration = webClientConfiguration;
    }

    /**
     * Signs the user in against openBIS; on success the session carries "user", which LoginFilter
     * checks, and the process list opens.
     */
    public String login()
    {
        try
        {
            // The connection only checks the credentials. Any RuntimeException from it counts as a
            // failed login.
            new OpenBisConnection(user, password, getAuthenticationServiceUrl());
        } catch (RuntimeException e)
        {
            log.warn("Login of user " + user + " failed: " + e.getMessage());
            FacesContext.getCurrentInstance().addMessage(null,
                    new FacesMessage(FacesMessage.SEVERITY_ERROR, "Login failed", "Wrong user name or password."));
            // Returning null keeps the login page and shows the message.
            return null;
        }
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put("user", user);
        return "/signedin/processes?faces-redirect=true";
    }

    /**
     * The user that LoginFilter took from an openBIS sessionId, or null after a login on the login
     * page.
     */
    public String getUserFromSessionId()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        // Only a session marked with the string "true" under "providedSession" counts. login()
        // sets only "user", not this flag.
        if ("true".equals(context.getSessionMap().get("providedSession")))
        {
            return (String) context.getSessionMap().get("user");
        }
        return null;
    }

    public String getUser()
    {
        // The name typed on the login page takes precedence over the session user.
        return user != null ? user : getUserFromSessionId();
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getAuthenticationServiceUrl()
    {
        return webClientConfiguration.openBISUrl();
    }
}
