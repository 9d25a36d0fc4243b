package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.torrivo.bee.workflowmanager.DaemonTestSupport.isRunning;
import static ch.torrivo.bee.workflowmanager.DaemonTestSupport.sleeper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport.Response;

/**
 * The daemon as its users run it: started through Main with etc/system.config's settings, used over
 * REST, stopped with DELETE /apiv1/daemon.
 */
public class DaemonRestTest
{
    private static DaemonTestSupport daemon;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        daemon = new DaemonTestSupport();
        daemon.createStoredDataset("RAW", "DS1", "a.txt", "hello big world\n");
        daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void exampleWorkflowRunsToCompleteAndStoresItsOutput() throws Exception
    {
        String id = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        daemon.waitForStatus(id, "COMPLETE", 60);
        assertEquals("HELLO\nBIG\nWORLD\n", DaemonTestSupport.read(daemon.home + "/store/RESULT/" + id + "/uppercase/upper.txt"));

        Response log = daemon.request("GET", "processes/" + id + "/wordsplit/" + taskId(id, "wordsplit_task"), null, null);
        assertEquals(200, log.status);
        assertTrue(log.body, log.body.contains("\"available\":\"true\""));
        assertTrue(log.body, log.body.contains("\"stdErr\":\"\""));
    }

    @Test
    public void processesAreListedFilteredAndCounted() throws Exception
    {
        String example = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        String sleeper = daemon.submit(sleeper(300));
        daemon.waitForStatus(sleeper, "RUNNING", 30);

        String all = daemon.request("GET", "processes", null, null).body;
        assertTrue(all.contains(example) && all.contains(sleeper));
        String byInput = daemon.request("GET", "processes?inputId=DS1", null, null).body;
        assertTrue(byInput.contains(example) && !byInput.contains(sleeper));
        String byEmail = daemon.request("GET", "processes?email=sleeper@example.org", null, null).body;
        assertTrue(!byEmail.contains(example) && byEmail.contains(sleeper));
        assertTrue(Integer.parseInt(daemon.request("GET", "processes/countRunningProcesses", null, null).body) >= 1);

        assertEquals(404, daemon.request("GET", "processes/unknown", null, null).status);
        assertEquals("Success", daemon.request("DELETE", "processes/" + sleeper, null, null).body);
    }

    @Test
    public void abortEndsTheRunningTask() throws Exception
    {
        String id = daemon.submit(sleeper(297));
        waitForTaskState(id, "RUNNING");
        assertTrue(isRunning("sleep 297"));

        assertEquals("Success", daemon.request("DELETE", "processes/" + id, null, null).body);
        daemon.waitForStatus(id, "ABORTED", 10);
        // the queue aborts the task after the module
        waitForTaskState(id, "ABORTED");
        assertFalse(isRunning("sleep 297"));
    }

    @Test
    public void workflowBreakingTheSchemaIsRefusedWithTheReason() throws Exception
    {
        Response response = daemon.request("POST", "processes", "application/xml", "<workflow><modules><module/></modules></workflow>");
        assertEquals(400, response.status);
        assertTrue(response.body, response.body.contains("'name' must appear on element 'module'"));
    }

    private String taskId(String processId, String taskName) throws Exception
    {
        String body = daemon.request("GET", "processes/" + processId, null, null).body;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"id\":\"(\\d+)\",\"logAvailable\":\"\\w+\",\"name\":\"" + taskName + "\"").matcher(body);
        assertTrue(body, matcher.find());
        return matcher.group(1);
    }

    private void waitForTaskState(String processId, String state) throws Exception
    {
        String body = null;
        for (int i = 0; i < 100 && !(body = daemon.request("GET", "processes/" + processId, null, null).body).contains("\"status\":\"" + state + "\",\"submissionTime\""); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(body, body.contains("\"status\":\"" + state + "\",\"submissionTime\""));
    }
}
