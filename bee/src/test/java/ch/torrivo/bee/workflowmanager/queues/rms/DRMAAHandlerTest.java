/*
 * Runs the daemon against a DRMAA session that starts jobs as local processes, submits a sleeper,
 * the example and a failing workflow together, and checks how each one ends.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import ch.torrivo.bee.stubs.drmaa.LocalSessionFactory;
import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/** DRMAA through the stand-in session of stubs/ (etc/system-drmaa.config). */
public class DRMAAHandlerTest extends RmsHandlerTestSupport
{
    @Test
    public void exampleCompletesAbortKillsTheJobAndAFailedTaskFailsAfterThreeTries() throws Exception
    {
        // This is set before start so that the DRMAA library's factory lookup picks the local
        // session.
        System.setProperty("org.ggf.drmaa.SessionFactory", LocalSessionFactory.class.getName());
        start("etc/system-drmaa.config");
        String sleeper = daemon.submit(DaemonTestSupport.sleeper(293));
        String example = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        String failing = daemon.submit(FAILING);

        abortRunningSleeper(sleeper, 293);

        daemon.waitForStatus(example, "COMPLETE", 60);
        assertExampleResult(example);

        daemon.waitForStatus(failing, "ERROR", 60);
        // Three FAILED entries mean the failing task was submitted three times before its process
        // ended in ERROR.
        assertEquals(Arrays.asList("FAILED", "FAILED", "FAILED"), taskStates(failing, "fail_task"));
    }
}
