package ch.torrivo.bee.workflowmanager.queues.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ch.torrivo.bee.workflowmanager.DaemonTestSupport.isRunning;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/**
 * The daemon started with a resource manager's settings file (etc/system-&lt;rms&gt;.config), used over
 * REST: the example workflow, a sleeping task to abort, and a task whose program exits non-zero. The
 * LSF and SGE stand-ins are reached through the sshd of stubs/sshd/start-sshd.sh, which must run.
 */
abstract class RmsHandlerTestSupport
{
    /**
     * The program writes to stderr and exits with 3. Its validation wants an empty stderr, so the
     * task fails even where the exit code is never seen.
     */
    static final String FAILING = "<workflow name=\"failing\"><hosts><run_on>local_host</run_on></hosts><modules>"
            + "<module name=\"fail\" required_runtime_minutes=\"5\"><executable><path>/bin/sh</path><args>"
            + "<arg type=\"string\" value=\"-c\"/><arg type=\"string\" value=\"echo broken &gt;&amp;2; exit 3\"/></args></executable>"
            + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets><validations level=\"task\">"
            + "<validation mode=\"size\" regex=\"${task.log_stderr}\" comparator=\"equal\" target_value=\"0\" fail_status=\"validation_error\"/>"
            + "</validations></output></module></modules></workflow>";

    DaemonTestSupport daemon;

    /** Starts the daemon with the settings file, and makes the example's input dataset RAW/DS1. */
    void start(String settingsFile) throws Exception
    {
        daemon = new DaemonTestSupport(new File(settingsFile));
        // The input has to be in place before the daemon starts.
        daemon.createStoredDataset("RAW", "DS1", "a.txt", "hello big world\n");
        daemon.start();
    }

    /**
     * This runs after each test, since each test starts its own daemon. The field is null when
     * start failed before assigning it.
     */
    @After
    public void stop() throws Exception
    {
        if (daemon != null)
        {
            daemon.stop();
        }
    }

    /** Waits until the sleeper's task runs, aborts the process and waits until the job's program is gone. */
    void abortRunningSleeper(String processId, int seconds) throws Exception
    {
        // This polls for up to 60 s (120 × 0.5 s). If RUNNING never comes, the loop just ends and
        // the assertion below fails.
        for (int i = 0; i < 120 && !taskStates(processId, "sleep_task").contains("RUNNING"); i++)
        {
            Thread.sleep(500);
        }
        assertTrue(isRunning("sleep " + seconds));
        assertEquals("Success", daemon.request("DELETE", "processes/" + processId, null, null).body);
        daemon.waitForStatus(processId, "ABORTED", 10);
        // This polls for up to 30 s for the killed program to leave the process list.
        for (int i = 0; i < 60 && isRunning("sleep " + seconds); i++)
        {
            Thread.sleep(500);
        }
        assertFalse(isRunning("sleep " + seconds));
    }

    void assertExampleResult(String processId) throws Exception
    {
        // The result path is store/RESULT/<process>/uppercase/upper.txt.
        assertEquals("HELLO\nBIG\nWORLD\n", DaemonTestSupport.read(daemon.home + "/store/RESULT/" + processId + "/uppercase/upper.txt"));
    }

    /** Waits until the task has had the given number of tries, and returns their states. */
    List<String> waitForTries(String processId, String taskName, int tries, int seconds) throws Exception
    {
        List<String> states = null;
        // There are two polls per second: for example, 90 s gives 180 polls.
        for (int i = 0; i < seconds * 2; i++)
        {
            if ((states = taskStates(processId, taskName)).size() >= tries)
            {
                return states;
            }
            Thread.sleep(500);
        }
        fail("The task " + taskName + " of " + processId + " had only the tries " + states);
        // fail always throws, but the method still needs a return.
        return null;
    }

    /** The states of the task's tries (one entry per submission), in order. */
    List<String> taskStates(String processId, String taskName) throws Exception
    {
        // This matches one JSON entry per try, with name, startTime and status in that order. Task
        // names are the module's name plus "_task".
        Matcher matcher = Pattern.compile("\"name\":\"" + taskName + "\",\"startTime\":\"\\d+\",\"status\":\"(\\w+)\"")
                .matcher(daemon.request("GET", "processes/" + processId, null, null).body);
        List<String> states = new ArrayList<String>();
        while (matcher.find())
        {
            states.add(matcher.group(1));
        }
        return states;
    }
}
