/*
 * Offers a DELETE on /daemon, guarded by the user authentication filter, that stops the daemon
 * through Main.stop().
 */
package ch.torrivo.bee.workflowmanager.rest;

import ch.torrivo.bee.workflowmanager.Main;
import ch.torrivo.bee.workflowmanager.rest.auth.UserAuthenticationResourceFilter;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.sun.jersey.spi.container.ResourceFilters;

/**
 * Used to perform some actions on the daemon
 */
@Path("/daemon")
@ResourceFilters(UserAuthenticationResourceFilter.class)
public class WorkflowManagerResource
{

    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    public String shutDown()
    {
        // "Success" is sent only after Main.stop() returns normally; an exception from it produces
        // no body.
        Main.stop();
        return "Success";
    }

}
