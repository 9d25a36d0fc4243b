/*
 * Lets a request through to the filter chain when it carries a sessionId parameter that the
 * openBIS general information service reports as active, or when the HTTP session already holds a
 * "user" attribute; otherwise it redirects to the context root. A valid sessionId parameter also
 * creates or reuses the HTTP session and stores a user name derived from the id plus a
 * providedSession flag, so later requests pass on the session alone. The remote service proxy is
 * built in init from the configured openBIS URL, or lazily on first validation if it is still
 * missing.
 */
package ch.torrivo.bee.webclient.auth;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.configuration.WebClientConfiguration;
import ch.torrivo.cisd.openbis.common.api.client.ServiceFinder;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.IGeneralInformationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

/**
 * Handles logged users. If the user is not logged in, he will be redirected
 * back to the login page, otherwise the requests is forwarded.
 */

@WebFilter("/signedin/*")
public class LoginFilter implements Filter
{
    private static final String LOGIN_PAGE = "/";

    private static final String SESSIONID_KEY = "sessionId";

    /**
     * Read once per class load; supplies the openBIS URL from the system-property config file or
     * its default.
     */
    private static final WebClientConfiguration CONFIGURATION = new WebClientConfiguration();

    /**
     * Remote proxy shared by all requests through this filter instance; null until init or
     * checkInformationService builds it.
     */
    private IGeneralInformationService informationService;

    private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, LoginFilter.class);

    @Override
    public void destroy()
    {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException
    {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        HttpSession session = request.getSession(false);

        // The sessionId parameter is checked first, so a request that carries one triggers a
        // remote call and refreshes the session attributes even when the session already has a
        // user.
        if (hasValidSessionId(req) || (session != null && session.getAttribute("user") != null))
        {
            chain.doFilter(req, res);
        } else
        {
            // Redirect goes to the application's root, e.g. "/webclient" + "/" gives
            // "/webclient/".
            response.sendRedirect(request.getContextPath() + LOGIN_PAGE);
            log.warn("User is not defined in the session and no valid sessionId received."
                    + " Redirect to the login page.");
        }
    }

    private boolean hasValidSessionId(ServletRequest req)
    {
        String sessionId = req.getParameter(SESSIONID_KEY);
        if (sessionId != null && isSessionIdValid(sessionId))
        {
            saveUsername(req, sessionId);
            return true;
        }

        return false;
    }

    void saveUsername(ServletRequest req, String sessionId)
    {
        // getSession(true) creates a session when none exists, so the stored user survives to
        // later requests.
        HttpSession session = ((HttpServletRequest) req).getSession(true);
        session.setAttribute("user", getUserNameFromSessionId(sessionId));
        session.setAttribute("providedSession", "true");
    }

    private String getUserNameFromSessionId(String sessionId)
    {
        // The user name is the text before the first hyphen, e.g. "alice-260101-ABC" gives
        // "alice"; an id without a hyphen is used whole.
        return sessionId.split("-")[0];
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        ServiceFinder serviceFinder = new ServiceFinder("openbis", "/rmi-general-information-v1");
        informationService =
                serviceFinder.createService(IGeneralInformationService.class,
                        CONFIGURATION.openBISUrl());
    }

    private boolean isSessionIdValid(String sessionId)
    {
        checkInformationService();

        return informationService.isSessionActive(sessionId);
    }

    private void checkInformationService()
    {
        if (informationService == null)
        {
            try
            {
                // init never reads its FilterConfig, so passing null only rebuilds the service
                // proxy.
                init(null);
            } catch (ServletException e)
            {
                log.error("Failed to init information service");
                // Wrapping keeps the private call chain free of checked exceptions; doFilter sees
                // it as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

}
