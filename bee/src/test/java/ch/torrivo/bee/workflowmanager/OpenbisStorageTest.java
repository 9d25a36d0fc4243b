/*
 * Starts the daemon with etc/system-openbis.config over a data store folder that layOutDataStore
 * fills with property files and dataset contents, then submits the example workflow with different
 * inputs. The tests check the fetched cache, the dropbox output with its metadata, and the
 * refusals. layOutDataStore, write and properties are package-private, and EquivalenceTest calls
 * them too. Each test waits for a final state and reads files below the temporary home folder.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport.Response;

/**
 * The daemon with etc/system-openbis.config: inputs are fetched from the openBIS stand-in's data store
 * folder, which the test lays out, and outputs are stored in its dropboxes.
 */
public class OpenbisStorageTest
{
    private static DaemonTestSupport daemon;

    private static String example;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // No extra lines: the keys of system-openbis.config with folders moved below the temporary
        // home.
        daemon = new DaemonTestSupport(new File("etc/system-openbis.config"));
        // Laid out before start, so every file exists before the daemon runs.
        layOutDataStore(daemon.home);
        daemon.start();
        example = DaemonTestSupport.read("etc/example-workflow.xml");
    }

    /** The data store of the stand-in (layout in OpenbisDataStore) and the dropbox of RESULT datasets. */
    static void layOutDataStore(File home) throws IOException
    {
        // The single user entry of the data store.
        write(home, "datastore/users.properties", "bee = secret\n");
        // DS1 is the RAW input the example names; it hangs on sample PLATE1 and experiment EXP1.
        write(home, "datastore/datasets/DS1.properties", "type = RAW\nsample = /LAB/PLATE1\nexperiment = /LAB/PROJ/EXP1\n");
        write(home, "datastore/samples/PLATE1.properties", "property.PLATE_NAME = plate one\n");
        write(home, "datastore/store/DS1/a.txt", "hello big world\n");
        // CONT1 is a CONTAINER holding DS2; the fetched DS2 takes over its properties and its
        // sample PLATE2, as the first test checks.
        write(home, "datastore/datasets/CONT1.properties", "type = CONTAINER\nsample = /LAB/PLATE2\ncontained = DS2\n"
                + "property.SIZE_KB = 77\nproperty.INSTRUMENT = scope 1\n");
        write(home, "datastore/samples/PLATE2.properties", "property.PLATE_NAME = plate two\n");
        write(home, "datastore/datasets/DS2.properties", "type = RAW\ncontainer = CONT1\nexperiment = /LAB/PROJ/EXP2\n");
        write(home, "datastore/store/DS2/b.txt", "from a container\n");
        // DS3 exists but is RAW, so asking for it as IMAGE must fail.
        write(home, "datastore/datasets/DS3.properties", "type = RAW\n");
        write(home, "datastore/store/DS3/c.txt", "never fetched\n");
        // WF1 is a workflow dataset holding the example XML as from-openbis.xml, so a process
        // started by its id is named from-openbis.
        write(home, "datastore/datasets/WF1.properties", "type = HCS_BEE_WORKFLOW_XML\n");
        write(home, "datastore/store/WF1/from-openbis.xml", DaemonTestSupport.read("etc/example-workflow.xml"));
        // Outputs of type RESULT go here; other types need their own dropbox folder.
        new File(home, "dropbox/RESULT").mkdirs();
    }

    static void write(File home, String path, String text) throws IOException
    {
        File file = new File(home, path);
        // Creates missing parent folders, so callers can pass nested paths.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static Properties properties(String path) throws IOException
    {
        Properties properties = new Properties();
        try (Reader in = new FileReader(path))
        {
            // Properties.load reads key = value lines, trimming the spaces around the separator.
            properties.load(in);
        }
        return properties;
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void containedInputDatasetIsFetchedWithTheContainersProperties() throws Exception
    {
        // Swapping DS1 for DS2 makes the workflow fetch a dataset that sits in a container.
        String id = daemon.submit(example.replace("id=\"DS1\"", "id=\"DS2\""));
        daemon.waitForStatus(id, "COMPLETE", 60);
        // The example splits the words and uppercases them: from a container gives FROM, A and
        // CONTAINER, one per line.
        assertEquals("FROM\nA\nCONTAINER\n", DaemonTestSupport.read(daemon.home + "/dropbox/RESULT/module_uppercase_process_id_" + id + "/upper.txt"));

        // The fetched copy is cached per dataset id with a properties file describing it.
        Properties fetched = properties(daemon.home + "/cache/BeeDatasetCache/DS2/bee_storage_provider.properties");
        assertEquals("DS2", fetched.getProperty("DATASET_ID"));
        assertEquals("RAW", fetched.getProperty("DATASET_TYPE"));
        assertEquals("/LAB/PROJ/EXP2", fetched.getProperty("EXPERIMENT_NAME"));
        // DS2 has no sample of its own: the sample, its PLATE_NAME and INSTRUMENT come from CONT1,
        // while the experiment is DS2's own.
        assertEquals("/LAB/PLATE2", fetched.getProperty("SAMPLE_NAME"));
        assertEquals("plate two", fetched.getProperty("SAMPLE.PLATE_NAME"));
        assertEquals("scope 1", fetched.getProperty("INSTRUMENT"));
        // Only the end of the link, built from the dataset id, is checked.
        assertTrue(fetched.getProperty("DATASET_LINK"), fetched.getProperty("DATASET_LINK").endsWith("datastore/index.html?viewMode=SIMPLE#entity=DATA_SET&permId=DS2"));
    }

    @Test
    public void outputIsStoredInItsDropboxWithMetadataWorkflowAndMarker() throws Exception
    {
        String id = daemon.submit(example);
        daemon.waitForStatus(id, "COMPLETE", 60);
        File dropbox = new File(daemon.home, "dropbox/RESULT");
        String folder = "module_uppercase_process_id_" + id;
        assertEquals("HELLO\nBIG\nWORLD\n", DaemonTestSupport.read(dropbox + "/" + folder + "/upper.txt"));
        // The marker file lies beside the output folder and is named after it.
        assertTrue(new File(dropbox, ".MARKER_is_finished_" + folder).isFile());
        assertTrue(DaemonTestSupport.read(dropbox + "/" + folder + "/example.xml").contains("<module name=\"uppercase\""));

        Properties metadata = properties(dropbox + "/" + folder + "/metadata.properties");
        assertEquals("DS1", metadata.getProperty("storage_provider.parent.dataset.id"));
        assertEquals("RESULT", metadata.getProperty("storage_provider.dataset.type"));
        assertEquals("uppercase", metadata.getProperty("bee.module.name"));
        assertEquals("1.0.0", metadata.getProperty("bee.module.version"));
        assertEquals(id, metadata.getProperty("bee.process.id"));
        // Provenance: uppercase 1.0.0 derived from wordsplit 1.0.0 derived from raw DS1;
        // EquivalenceTest gives RES1 the same value.
        assertEquals("{\"derived\":{\"name\":\"uppercase\",\"version\":\"1.0.0\",\"inputs\":{\"derived\":[{\"name\":\"wordsplit\","
                + "\"version\":\"1.0.0\",\"inputs\":{\"raw\":[{\"id\":\"DS1\"}]}}]}}}", metadata.getProperty("bee.dataset.equivalence"));
    }

    @Test
    public void workflowIsSubmittedByTheCodeOfItsDataset() throws Exception
    {
        // The form names only workflow.id, with no api.* keys.
        Response response = daemon.request("POST", "processes", "application/x-www-form-urlencoded", "workflow.id=WF1");
        assertEquals(response.body, 200, response.status);
        daemon.waitForStatus(response.body, "COMPLETE", 60);
        Properties metadata = properties(daemon.home + "/dropbox/RESULT/module_uppercase_process_id_" + response.body + "/metadata.properties");
        assertEquals("from-openbis", metadata.getProperty("bee.workflow.name"));
        // The parent ids list the input and then the workflow dataset, comma-separated.
        assertEquals("DS1,WF1", metadata.getProperty("storage_provider.parent.dataset.id"));
    }

    @Test
    public void inputOfAnotherTypeUnknownCodeOrContainerFailsInputPreparation() throws Exception
    {
        // Three ways for input preparation to fail: an existing dataset asked for under a type
        // other than its own, an id with no dataset, and a container as input.
        String wrongType = daemon.submit(example.replace("id=\"DS1\" type=\"RAW\"", "id=\"DS3\" type=\"IMAGE\""));
        String unknown = daemon.submit(example.replace("id=\"DS1\"", "id=\"NOSUCH\""));
        String container = daemon.submit(example.replace("id=\"DS1\" type=\"RAW\"", "id=\"CONT1\" type=\"CONTAINER\""));
        for (String id : new String[] { wrongType, unknown, container })
        {
            daemon.waitForStatus(id, "ERROR", 30);
            String body = daemon.request("GET", "processes/" + id, null, null).body;
            // The wordsplit module, which reads the input, ends in INPUT_PREPARATION_ERROR.
            assertTrue(body, body.matches(".*\"name\":\"wordsplit\",\"startTime\":\"\\d+\",\"status\":\"INPUT_PREPARATION_ERROR\".*"));
        }

        // A workflow.id naming a dataset not of the workflow type is refused at submission with
        // 400.
        Response notAWorkflow = daemon.request("POST", "processes", "application/x-www-form-urlencoded", "workflow.id=DS1");
        assertEquals(400, notAWorkflow.status);
        assertTrue(notAWorkflow.body, notAWorkflow.body.contains("The workflow dataset with ID 'DS1' is not valid."));
        assertEquals(400, daemon.request("POST", "processes", "application/x-www-form-urlencoded", "workflow.id=NOSUCH").status);
    }
}
