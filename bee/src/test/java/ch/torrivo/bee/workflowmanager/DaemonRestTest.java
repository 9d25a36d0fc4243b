/*
 * Starts one daemon for the whole class with a stored RAW dataset DS1, then drives it only over
 * REST through DaemonTestSupport. All tests share that daemon, so workflows one test leaves
 * running can affect the others. Each test that starts a sleeper deletes it, and the slot test
 * first waits until no process runs. Running tasks are found with isRunning on the sleep command
 * lines, which is why each test uses its own sleep durations.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.torrivo.bee.workflowmanager.DaemonTestSupport.isRunning;
import static ch.torrivo.bee.workflowmanager.DaemonTestSupport.sleepModule;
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

        // Fetches one task's log by the numeric id taken from the process JSON; the flag comes
        // back as the string "true" in quotes.
        Response log = daemon.request("GET", "processes/" + id + "/wordsplit/" + taskId(id, "wordsplit_task"), null, null);
        assertEquals(200, log.status);
        assertTrue(log.body, log.body.contains("\"available\":\"true\""));
        // An empty stdErr shows the task wrote nothing to its error stream.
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
        // The inputId filter keeps only workflows that read DS1, so the sleeper is left out; the
        // email filter works the other way round.
        assertTrue(byInput.contains(example) && !byInput.contains(sleeper));
        String byEmail = daemon.request("GET", "processes?email=sleeper@example.org", null, null).body;
        assertTrue(!byEmail.contains(example) && byEmail.contains(sleeper));
        // At least one rather than an exact count, because the example workflow may still be
        // running.
        assertTrue(Integer.parseInt(daemon.request("GET", "processes/countRunningProcesses", null, null).body) >= 1);

        assertEquals(404, daemon.request("GET", "processes/unknown", null, null).status);
        assertEquals("Success", daemon.request("DELETE", "processes/" + sleeper, null, null).body);
    }

    @Test
    public void abortEndsTheRunningTask() throws Exception
    {
        String id = daemon.submit(sleeper(297));
        waitForTaskState(id, "RUNNING");
        // Matches the sleep process the task started; 297 keeps it apart from the other tests'
        // sleepers.
        assertTrue(isRunning("sleep 297"));

        assertEquals("Success", daemon.request("DELETE", "processes/" + id, null, null).body);
        daemon.waitForStatus(id, "ABORTED", 10);
        // the queue aborts the task after the module
        waitForTaskState(id, "ABORTED");
        assertFalse(isRunning("sleep 297"));
    }

    @Test
    public void abortOfAQueuedTaskKeepsItsProcessFromStarting() throws Exception
    {
        // three tasks for the two local processes: one waits in the queue
        String id = daemon.submit(modules(sleepModule("s1", 281) + sleepModule("s2", 282) + sleepModule("s3", 283)));
        waitForTaskState(id, "RUNNING");
        assertEquals("Success", daemon.request("DELETE", "processes/" + id, null, null).body);
        daemon.waitForStatus(id, "ABORTED", 10);
        // the queue aborts the tasks a moment later; the queued one must not start then
        for (int i = 0; i < 100 && isRunning("sleep 28[123]"); i++)
        {
            Thread.sleep(200);
        }
        // After the running sleeps are gone, two more seconds pass so that a queued task started
        // late would still be caught; the pattern matches all three durations.
        Thread.sleep(2000);
        assertFalse(isRunning("sleep 28[123]"));
    }

    @Test
    public void abortOfAPendingOrCompletedWorkflowFreesNoSlot() throws Exception
    {
        // Waits up to about 60 seconds (300 × 200 ms) for earlier tests' processes to end, because
        // the slot counts below assume none are running.
        for (int i = 0; i < 300 && !"0".equals(daemon.request("GET", "processes/countRunningProcesses", null, null).body); i++)
        {
            Thread.sleep(200);
        }
        String done = daemon.submit(sleeper(1));
        daemon.waitForStatus(done, "COMPLETE", 30);
        // Deleting a completed workflow must still answer Success without freeing a slot it no
        // longer holds.
        assertEquals("Success", daemon.request("DELETE", "processes/" + done, null, null).body);

        // two may run at once
        String first = daemon.submit(sleeper(291));
        String second = daemon.submit(sleeper(292));
        String pending = daemon.submit(sleeper(293));
        daemon.waitForStatus(second, "RUNNING", 30);
        // With two running, the third stays READY; deleting it must leave the running count at 2.
        assertEquals("READY", daemon.processStatus(pending));
        assertEquals("Success", daemon.request("DELETE", "processes/" + pending, null, null).body);
        assertEquals("2", daemon.request("GET", "processes/countRunningProcesses", null, null).body);
        daemon.request("DELETE", "processes/" + first, null, null);
        daemon.request("DELETE", "processes/" + second, null, null);
        daemon.waitForStatus(second, "ABORTED", 10);
        // A short pause lets the count settle after the aborts before it is checked to be 0.
        Thread.sleep(1000);
        assertEquals("0", daemon.request("GET", "processes/countRunningProcesses", null, null).body);
        assertFalse(isRunning("sleep 293"));
    }

    @Test
    public void outputWithoutFilesIsNotStoredAndTheWorkflowCompletes() throws Exception
    {
        // The module writes only res/a.txt, so the GOOD dataset finds a file and EMPTY's regex
        // "none" finds nothing.
        String id = daemon.submit(modules("<module name=\"m\" required_runtime_minutes=\"5\"><executable><path>/bin/sh</path><args><arg type=\"string\" value=\"-c\"/>"
                + "<arg type=\"string\" value=\"mkdir res; echo hi &gt; res/a.txt\"/></args></executable><output><datasets>"
                + "<dataset name=\"good\" type=\"GOOD\" store=\"true\"><files in_dir=\"res\" regex=\"a\\.txt\"/></dataset>"
                + "<dataset name=\"empty\" type=\"EMPTY\" store=\"true\"><files in_dir=\"res\" regex=\"none\"/></dataset></datasets></output></module>"));
        daemon.waitForStatus(id, "COMPLETE", 30);
        assertEquals("hi\n", DaemonTestSupport.read(daemon.home + "/store/GOOD/" + id + "/m/a.txt"));
        // No EMPTY folder is created, the workflow still ends COMPLETE, and the process JSON
        // records STORAGE_WARNING.
        assertFalse(new java.io.File(daemon.home, "store/EMPTY/" + id).exists());
        assertTrue(daemon.request("GET", "processes/" + id, null, null).body.contains("Status changed to STORAGE_WARNING"));
    }

    @Test
    public void workflowBreakingTheSchemaOrWithACycleIsRefusedWithTheReason() throws Exception
    {
        Response response = daemon.request("POST", "processes", "application/xml", "<workflow><modules><module/></modules></workflow>");
        assertEquals(400, response.status);
        // The body returns the schema validator's message naming the missing attribute.
        assertTrue(response.body, response.body.contains("'name' must appear on element 'module'"));

        // r feeds a; a, b and c feed each other in a ring
        Response cycle = daemon.request("POST", "processes", "application/xml", modules(cycleModule("r", "x", "none") + cycleModule("a", "a", "x", "c")
                + cycleModule("b", "b", "a") + cycleModule("c", "c", "b")).replace("<modules>", "<input><dataset name=\"none\" id=\"DS1\" type=\"RAW\"/></input><modules>"));
        assertEquals(400, cycle.status);
        assertTrue(cycle.body, cycle.body.contains("build a recursive relationship"));
    }

    /**
     * Builds a module that runs /bin/true with one path argument per input name and one output
     * dataset; inputs name other modules' outputs, which is how the cycle test wires its ring.
     */
    private static String cycleModule(String name, String output, String... inputs)
    {
        StringBuilder args = new StringBuilder();
        for (String input : inputs)
        {
            args.append("<arg type=\"path\" value=\"dataset:").append(input).append("\"/>");
        }
        return "<module name=\"" + name + "\"><executable><path>/bin/true</path><args>" + args + "</args></executable>"
                + "<output><datasets><dataset name=\"" + output + "\" type=\"X\"/></datasets></output></module>";
    }

    private static String modules(String modules)
    {
        // Wraps module XML in a workflow named test that runs on local_host with cleanup off; it
        // has no input section, so tests add one by string replacement where needed.
        return "<workflow name=\"test\" cleanup=\"false\"><hosts><run_on>local_host</run_on></hosts><modules>" + modules + "</modules></workflow>";
    }

    private String taskId(String processId, String taskName) throws Exception
    {
        String body = daemon.request("GET", "processes/" + processId, null, null).body;
        // Relies on the JSON field order id, logAvailable, name within a task, so any change in
        // that order breaks this lookup.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"id\":\"(\\d+)\",\"logAvailable\":\"\\w+\",\"name\":\"" + taskName + "\"").matcher(body);
        assertTrue(body, matcher.find());
        return matcher.group(1);
    }

    private void waitForTaskState(String processId, String state) throws Exception
    {
        String body = null;
        // Polls up to 100 times, 100 ms apart, for about 10 seconds; requiring submissionTime
        // right after the status picks out a task's status rather than a module's or the
        // workflow's.
        for (int i = 0; i < 100 && !(body = daemon.request("GET", "processes/" + processId, null, null).body).contains("\"status\":\"" + state + "\",\"submissionTime\""); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(body, body.contains("\"status\":\"" + state + "\",\"submissionTime\""));
    }
}
