/*
 * Starts one daemon with a 100 kB high-watermark size checker and the module-state eviction
 * policy, after placing three 40960-byte random datasets A, B and C in its store. The single test
 * fills the cache with A, held by a running module, and with B, whose module has finished. It then
 * requests C and checks which dataset was removed.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Eviction in the started daemon: with HighwatermarkCacheSizeChecker, ModuleStateEvictionPolicy and
 * a cache of at most 100 kB, a third dataset of about 44 kB does not fit.
 */
public class ClusterCacheEvictionTest
{
    private static DaemonTestSupport daemon;

    /**
     * Builds a one-module workflow that runs /bin/sh -c with the given command and the dataset
     * path as an extra argument, so "sleep 60" keeps the module running and "true" ends it at
     * once.
     */
    private static String workflow(String datasetId, String command)
    {
        return "<workflow name=\"use" + datasetId + "\"><hosts><run_on>local_host</run_on></hosts>"
                + "<input><dataset name=\"in\" id=\"" + datasetId + "\" type=\"RAW\"/></input>"
                + "<modules><module name=\"m\" required_runtime_minutes=\"5\"><executable><path>/bin/sh</path>"
                + "<args><arg type=\"string\" value=\"-c\"/><arg type=\"string\" value=\"" + command + "\"/><arg type=\"path\" value=\"dataset:in\"/></args></executable>"
                + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module></modules></workflow>";
    }

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        daemon = new DaemonTestSupport("storage.clustercache.size.checker = ch.torrivo.bee.workflowmanager.storage.cache.HighwatermarkCacheSizeChecker",
                "storage.clustercache.size.max = 100", "storage.clustercache.eviction = ch.torrivo.bee.workflowmanager.storage.cache.ModuleStateEvictionPolicy");
        // At 40960 bytes each, two datasets take about 80 kB and a third would pass the 100 kB
        // limit.
        byte[] data = new byte[40960];
        new Random().nextBytes(data);
        for (String id : new String[] { "A", "B", "C" })
        {
            File folder = new File(daemon.home, "store/RAW/" + id);
            folder.mkdirs();
            Files.write(new File(folder, "data.bin").toPath(), data);
        }
        daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void datasetThatDoesNotFitEvictsThoseOfFinishedModulesFirst() throws Exception
    {
        File cache = new File(daemon.home, "cache/BeeDatasetCache");
        String holding = daemon.submit(workflow("A", "sleep 60"));
        // Waiting for RUNNING makes sure A's module is in progress before B arrives.
        daemon.waitForStatus(holding, "RUNNING", 30);
        String finished = daemon.submit(workflow("B", "true"));
        daemon.waitForStatus(finished, "COMPLETE", 30);
        assertTrue(new File(cache, "A").isDirectory() && new File(cache, "B").isDirectory());

        String third = daemon.submit(workflow("C", "true"));
        daemon.waitForStatus(third, "COMPLETE", 30);

        // B's module is finished, A's still runs: B goes
        assertFalse(new File(cache, "B").exists());
        assertFalse(new File(cache, ".B_IS_CACHED").exists());
        assertTrue(new File(cache, "A").isDirectory() && new File(cache, ".A_IS_CACHED").isFile());
        assertTrue(new File(cache, "C").isDirectory() && new File(cache, ".C_IS_CACHED").isFile());
        // Aborting the sleeping workflow keeps a 60-second task from outliving the test before the
        // class teardown stops the daemon.
        assertEquals("Success", daemon.request("DELETE", "processes/" + holding, null, null).body);
    }
}
