/*
 * Starts the daemon with etc/system-openbis.config plus workflow.eqcheck = true, over the data
 * store that OpenbisStorageTest lays out, and adds RES1, a stored RESULT dataset whose equivalence
 * property is the provenance of the example's uppercase module on DS1. One test appends a keep
 * module after uppercase to show that keep reads RES1; the other submits the example unchanged and
 * expects no task at all.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With workflow.eqcheck = true and openBIS storage, a module whose relevant output has a dataset of
 * the same provenance in the data store (RES1 here) is not run, and that dataset is its output.
 */
public class EquivalenceTest
{
    /**
     * Stands in for the closing </modules> tag, so it appends the keep module and closes the list;
     * keep copies the result dataset into kept, stored as type KEPT.
     */
    private static final String KEEP = "<module name=\"keep\" version=\"1.0\" required_runtime_minutes=\"5\"><executable><path>/bin/cp</path>"
            + "<args><arg type=\"string\" value=\"-r\"/><arg type=\"path\" value=\"dataset:result\"/><arg type=\"path\" value=\"dataset:kept\"/></args>"
            + "</executable><output><datasets><dataset name=\"kept\" type=\"KEPT\" store=\"true\"><files in_dir=\"kept\" regex=\".*\"/></dataset>"
            + "</datasets></output></module></modules>";

    private static DaemonTestSupport daemon;

    private static String example;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        daemon = new DaemonTestSupport(new File("etc/system-openbis.config"), "workflow.eqcheck = true");
        OpenbisStorageTest.layOutDataStore(daemon.home);
        // the stored output of the example's uppercase module on DS1, found through DS1's sample
        OpenbisStorageTest.write(daemon.home, "datastore/datasets/RES1.properties", "type = RESULT\nsample = /LAB/PLATE1\n"
                + "property.bee.dataset.equivalence = {\"derived\":{\"name\":\"uppercase\",\"version\":\"1.0.0\",\"inputs\":{\"derived\":"
                + "[{\"name\":\"wordsplit\",\"version\":\"1.0.0\",\"inputs\":{\"raw\":[{\"id\":\"DS1\"}]}}]}}}\n");
        OpenbisStorageTest.write(daemon.home, "datastore/store/RES1/upper.txt", "STORED\n");
        // The KEPT dropbox is made here, as layOutDataStore makes only the RESULT one.
        new File(daemon.home, "dropbox/KEPT").mkdirs();
        daemon.start();
        example = DaemonTestSupport.read("etc/example-workflow.xml");
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void moduleWithAnEquivalentOutputIsNotRunAndItsChildReadsTheStoredDataset() throws Exception
    {
        String id = daemon.submit(example.replace("</modules>", KEEP));
        daemon.waitForStatus(id, "COMPLETE", 60);
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        // No uppercase_task in the JSON shows uppercase was skipped, while keep still ran.
        assertFalse(process, process.contains("uppercase_task"));
        assertTrue(process, process.contains("keep_task"));

        String kept = daemon.home + "/dropbox/KEPT/module_keep_process_id_" + id;
        assertEquals("STORED\n", DaemonTestSupport.read(kept + "/upper.txt"));
        // keep's provenance names uppercase as its derived input, so the skipped module still
        // enters the chain.
        assertTrue(OpenbisStorageTest.properties(kept + "/metadata.properties").getProperty("bee.dataset.equivalence")
                .startsWith("{\"derived\":{\"name\":\"keep\",\"version\":\"1.0\",\"inputs\":{\"derived\":[{\"name\":\"uppercase\""));
    }

    @Test
    public void workflowWhoseModulesAreAllEquivalentIsComplete() throws Exception
    {
        String id = daemon.submit(example);
        // Every module matches a stored dataset, so no task runs and nothing reaches the RESULT
        // dropbox; 10 seconds suffice.
        daemon.waitForStatus(id, "COMPLETE", 10);
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        assertFalse(process, process.contains("_task"));
        assertFalse(new File(daemon.home, "dropbox/RESULT/module_uppercase_process_id_" + id).exists());
        // No process is left running once this one is complete.
        assertEquals("0", daemon.request("GET", "processes/countRunningProcesses", null, null).body);
    }
}
