package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport.Response;

/**
 * With system.auth = OPENBIS a request passes only with the auth token of an active session of the
 * openBIS stand-in (a file in its sessions folder), as a query parameter or a form field.
 */
public class RestAuthenticationTest
{
    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    public void requestsNeedTheTokenOfAnActiveOpenbisSession() throws Exception
    {
        DaemonTestSupport daemon = new DaemonTestSupport(new File("etc/system-openbis.config"), "system.auth = OPENBIS");
        OpenbisStorageTest.layOutDataStore(daemon.home);
        // The file's name is the token that is accepted below; bee-4321 has no such file, so it
        // gets 401 like a missing token.
        OpenbisStorageTest.write(daemon.home, "datastore/sessions/bee-1234", "bee");
        daemon.start();

        assertEquals(401, daemon.request("GET", "processes", null, null).status);
        assertEquals(401, daemon.request("GET", "processes?auth=bee-4321", null, null).status);
        assertEquals(200, daemon.request("GET", "processes?auth=bee-1234", null, null).status);

        // The workflow is URL-encoded because it travels as a form field, and the auth field is
        // appended to the same body.
        String workflow = "workflow=" + URLEncoder.encode("<workflow name=\"w\"><hosts><run_on>local_host</run_on></hosts><modules><module name=\"m\">"
                + "<executable><path>/bin/true</path></executable><output><datasets><dataset name=\"o\" type=\"O\"/></datasets></output>"
                + "</module></modules></workflow>", "UTF-8");
        assertEquals(401, daemon.request("POST", "processes", FORM, workflow).status);
        Response submitted = daemon.request("POST", "processes", FORM, workflow + "&auth=bee-1234");
        // The body is the assertion's message, so a refused submission shows the daemon's reason.
        assertEquals(submitted.body, 200, submitted.status);

        assertEquals(401, daemon.request("DELETE", "daemon", null, null).status);
        // Stopping also needs the token, since a DELETE of daemon without one is refused.
        daemon.stop("daemon?auth=bee-1234");
    }
}
