package ch.torrivo.bee.workflowmanager.queues.rms;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/** LSF through the stand-in bsub, bjobs and bkill over SSH (etc/system-lsf.config). */
public class LSFHandlerTest extends RmsHandlerTestSupport
{
    @Test
    public void exampleCompletesAbortKillsTheJobAndAFailedTaskIsRetried() throws Exception
    {
        start("etc/system-lsf.config");
        String sleeper = daemon.submit(DaemonTestSupport.sleeper(291));
        // on cluster_host the modules work in the remote scratch folder (sftp://root@127.0.0.1/...)
        String example = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml").replace("local_host", "cluster_host"));
        String failing = daemon.submit(FAILING);

        abortRunningSleeper(sleeper, 291);

        // The wait is longer than with DRMAA, because every job goes through SSH and remote
        // scratch.
        daemon.waitForStatus(example, "COMPLETE", 150);
        assertExampleResult(example);

        // bjobs shows the exit code's EXIT: the try FAILED, and the error resolver submits another
        List<String> tries = waitForTries(failing, "fail_task", 2, 90);
        // Only the first try is checked, because the second may still be going.
        assertEquals("FAILED", tries.get(0));
    }
}
