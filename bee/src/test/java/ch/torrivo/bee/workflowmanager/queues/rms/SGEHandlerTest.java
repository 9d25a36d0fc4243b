package ch.torrivo.bee.workflowmanager.queues.rms;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/** Grid Engine through the stand-in qsub, qstat and qdel over SSH (etc/system-sge.config). */
public class SGEHandlerTest extends RmsHandlerTestSupport
{
    @Test
    public void exampleCompletesAbortKillsTheJobAndAFailedTaskIsLeftToItsValidations() throws Exception
    {
        start("etc/system-sge.config");
        String sleeper = daemon.submit(DaemonTestSupport.sleeper(292));
        String example = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        String failing = daemon.submit(FAILING);

        abortRunningSleeper(sleeper, 292);

        // a job gone from qstat is DONE 60 s after its submission, so each module takes a minute
        daemon.waitForStatus(example, "COMPLETE", 240);
        assertExampleResult(example);

        // the exit code is not seen: the task's validation of its stderr fails it, and it is retried
        List<String> tries = waitForTries(failing, "fail_task", 2, 60);
        // The first try fails on its stderr size, since "broken" was written there.
        assertEquals("VALIDATION_ERROR", tries.get(0));
    }
}
