/*
 * Runs three end-to-end checks against one daemon that the class starts once through
 * DaemonTestSupport, with the dir5 stub configured as the HDF5 storage executable. The tests share
 * that daemon's home and cache folder, so one test's leftovers are visible to the others. The HDF5
 * test therefore tolerates the DS1 and SCANh5 entries the other two create. The restart test stops
 * and starts the same daemon, and the class teardown then stops it again.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster dataset cache of the started daemon: a staged dataset is reused without a new fetch,
 * also after a restart, and an HDF5 container is cached as one file and listed with dir5.
 */
public class ClusterCacheDaemonTest
{
    private static DaemonTestSupport daemon;

    /**
     * One module lists the images container with h5ls; its params build indexes from the images
     * dataset with the given regex, two per task starting at 1, which the test below expects to
     * yield two tasks.
     */
    private static final String H5_WORKFLOW = "<workflow name=\"h5\"><hosts><run_on>local_host</run_on></hosts>"
            + "<input><dataset name=\"images\" id=\"H5DS\" type=\"RAW\"/></input><modules><module name=\"listing\" required_runtime_minutes=\"5\">"
            + "<params><param name=\"indexbuilder_dataset\" value=\"images\"/><param name=\"indexbuilder_regex\" value=\"^Dataset images/\"/>"
            + "<param name=\"indexes_per_job\" value=\"2\"/><param name=\"indexes_start\" value=\"1\"/></params>"
            + "<executable><path>/usr/bin/h5ls</path><args><arg type=\"path\" value=\"dataset:images\"/></args></executable>"
            + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module></modules></workflow>";

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // The stub path is resolved against the working directory, so the tests need one whose
        // parent holds stubs/bin/dir5.
        daemon = new DaemonTestSupport("storage.dirh5.executable = " + new File("../stubs/bin/dir5").getCanonicalPath());
        daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void stagedDatasetIsReusedWithoutFetchAlsoAfterRestart() throws Exception
    {
        File stored = daemon.createStoredDataset("RAW", "DS1", "a.txt", "hello big world\n");
        String first = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        daemon.waitForStatus(first, "COMPLETE", 60);
        File cache = new File(daemon.home, "cache/BeeDatasetCache");
        assertEquals("hello big world\n", DaemonTestSupport.read(cache + "/DS1/a.txt"));
        // Besides the copied folder, a hidden marker file named after the dataset id must exist in
        // the cache.
        assertTrue(new File(cache, ".DS1_IS_CACHED").isFile());

        // the store changes; the cached copy is what the next workflows read
        Files.write(new File(stored, "a.txt").toPath(), "changed\n".getBytes(StandardCharsets.UTF_8));
        // The second run still uppercases the old text, which shows it read the cached copy and
        // not the changed store.
        String second = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        daemon.waitForStatus(second, "COMPLETE", 60);
        assertEquals("HELLO\nBIG\nWORLD\n", DaemonTestSupport.read(daemon.home + "/store/RESULT/" + second + "/uppercase/upper.txt"));

        // A fresh daemon process must find the same cache: the third run again sees the original
        // text.
        daemon.stop();
        daemon.start();
        String third = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml"));
        daemon.waitForStatus(third, "COMPLETE", 60);
        assertEquals("HELLO\nBIG\nWORLD\n", DaemonTestSupport.read(daemon.home + "/store/RESULT/" + third + "/uppercase/upper.txt"));
    }

    @Test
    public void hdf5ContainerIsCachedAsOneFileAndListedWithDir5() throws Exception
    {
        File folder = new File(daemon.home, "store/RAW/H5DS");
        folder.mkdirs();
        File numbers = new File(daemon.home, "numbers.txt");
        Files.write(numbers.toPath(), "1 2 3\n".getBytes(StandardCharsets.UTF_8));
        for (String image : new String[] { "img1", "img2", "img3" })
        {
            // Writes the same three numbers as three 32-bit text datasets under /images into one
            // file; run fails the test if h5import exits non-zero.
            run("h5import", numbers.getPath(), "-d", "3", "-p", "/images/" + image, "-t", "TEXTIN", "-s", "32", "-o", folder + "/original.h5");
        }
        // An empty /docs group sits beside the images; the task count below shows that only the
        // three images were indexed.
        run("h5mkgrp", folder + "/original.h5", "/docs");

        String id = daemon.submit(H5_WORKFLOW);
        daemon.waitForStatus(id, "COMPLETE", 60);
        // three images, two a task
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        assertTrue(process, process.contains("\"name\":\"listing_task_from_1_to_2\"") && process.contains("\"name\":\"listing_task_from_3_to_3\""));
        File cache = new File(daemon.home, "cache/BeeDatasetCache");
        assertTrue(new File(cache, "H5DS.h5").isFile());
        String[] names = cache.list();
        Arrays.sort(names);
        assertTrue(Arrays.toString(names), Arrays.asList(names).contains(".H5DS_IS_CACHED"));
        for (String name : names)
        {
            // Entries of the other tests in this class are allowed because all of them share one
            // cache; any other name fails.
            assertTrue("left in the cache: " + name, name.startsWith(".") || name.equals("H5DS.h5") || name.equals("DS1") || name.equals("SCANh5"));
        }
    }

    @Test
    public void datasetFolderWithH5InItsIdIsCachedAsAFolder() throws Exception
    {
        // An id that contains h5 must still be cached as a plain folder and not as an .h5 file.
        daemon.createStoredDataset("RAW", "SCANh5", "a.txt", "hello h5 world\n");
        String id = daemon.submit(DaemonTestSupport.read("etc/example-workflow.xml").replace("DS1", "SCANh5"));
        daemon.waitForStatus(id, "COMPLETE", 60);
        assertEquals("hello h5 world\n", DaemonTestSupport.read(daemon.home + "/cache/BeeDatasetCache/SCANh5/a.txt"));
        assertEquals("HELLO\nH5\nWORLD\n", DaemonTestSupport.read(daemon.home + "/store/RESULT/" + id + "/uppercase/upper.txt"));
    }

    private static void run(String... command) throws Exception
    {
        // inheritIO shows the tool's output in the test log; the exit code must be 0.
        assertEquals(Arrays.toString(command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
