/*
 * Lists workflow runs for a status page, choosing whose runs to fetch when the view is built. The
 * user comes from the authentication service, and an email request parameter overrides it only for
 * the admin user or when no one is logged in. A concrete user gets only their own runs, and admin
 * or no user gets all runs. showDetails then redirects to the graph page for the chosen run.
 */
package ch.torrivo.bee.webclient;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.auth.AuthenticationService;
import ch.torrivo.bee.webclient.restclient.RestClientFactory;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import org.slf4j.Logger;

@ManagedBean
@ViewScoped
public class ProcessesStatusBackingBean implements Serializable {

    private static final Logger log =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, ProcessesStatusBackingBean.class);

    private static final long serialVersionUID = 1L;

    @ManagedProperty("#{restClientFactory}")
    private RestClientFactory clientFactory;

    private List<WorkflowDTO> processes;

    @ManagedProperty("#{authenticationService}")
    private AuthenticationService authenticationService;

    @PostConstruct
    public void init() {
        Map<String, String> params =
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // With session user "admin" and email parameter "a@b", runs for "a@b" are fetched; with
        // session user "u" the parameter is ignored and runs for "u" are fetched.
        String email = authenticationService.getUserFromSessionId();
        String requestedEmail = params.get("email");
        if (requestedEmail != null && (email == null || email.equals("admin"))) {
            email = requestedEmail;
        }

        // A null result or "admin" both fall through to fetching every process.
        if (email != null && !email.equals("admin")) {
            processes =
                    Arrays.asList(clientFactory.getProcessInterfaceClient().getProcesses(email));
        } else {
            processes = Arrays.asList(clientFactory.getProcessInterfaceClient().getProcesses());
        }

        log.debug(processes.size() + " processes were received.(email: " + email + ")");
    }

    public void setClientFactory(final RestClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public List<WorkflowDTO> getProcesses() {
        return processes;
    }

    /**
     * Returns a navigation outcome that redirects to the graph details page, passing the clicked
     * processId in the URL.
     */
    public String showDetails() {
        String processId = FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap().get("processId");
        return "processDetailsGraph?faces-redirect=true&processId=" + processId;
    }

}
