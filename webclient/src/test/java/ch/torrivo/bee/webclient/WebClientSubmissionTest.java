/*
 * Sets up a daemon whose openBIS storage reads the same data store folder that the web client
 * lists, then drives the submission pages as alice and checks the process the daemon ran. The
 * daemon is built, configured and started before WebClientSupport is created, because that class
 * writes a web client config pointing at the daemon's port. The single test runs in page order:
 * login, workflow choice, dataset selection, then submission.
 */
package ch.torrivo.bee.webclient;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.torrivo.bee.webclient.WebClientSupport.Page;
import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/**
 * Submission from openBIS datasets: the workflow dataset WF1 and the input datasets DS1, DS2 in the
 * openBIS data store folder, which the daemon's openBIS storage reads as well.
 */
public class WebClientSubmissionTest
{
    private static DaemonTestSupport daemon;

    private static WebClientSupport web;

    @BeforeClass
    public static void start() throws Exception
    {
        daemon = new DaemonTestSupport();
        File store = new File(daemon.home, "datastore");
        // Derives the workflow from the example: it is renamed uppercase-words, takes its e-mail
        // from ${api.email}, and gets one RAW_TEXT input whose id comes from ${api.text}. Each
        // replace needs its exact text in etc/example-workflow.xml, since a pattern that is not
        // found leaves the workflow unchanged without an error.
        String workflow = DaemonTestSupport.read("etc/example-workflow.xml").replace("name=\"example\"", "name=\"uppercase-words\" email=\"${api.email}\"")
                .replace("id=\"DS1\" type=\"RAW\"", "id=\"${api.text}\" type=\"RAW_TEXT\"").replace("store=\"true\"", "store=\"false\"");
        write(store, "store/WF1/original/workflow.xml", workflow);
        write(store, "datasets/WF1.properties", "type = HCS_BEE_WORKFLOW_XML\nproperty.BEE.WORKFLOW.NAME = uppercase-words\n");
        for (String code : new String[] { "DS1", "DS2" })
        {
            // With these values the dataset source gives DS1 the attributes 1_SPACE LAB, 2_PROJECT
            // TEXTS, EXPERIMENT_NAME EXP1 and SAMPLE_NAME SDS1, because the experiment is split on
            // "/" and the sample is cut after its last "/".
            write(store, "datasets/" + code + ".properties", "type = RAW_TEXT\nexperiment = /LAB/TEXTS/EXP1\nsample = /LAB/S" + code + "\n");
            write(store, "store/" + code + "/original/a.txt", "text of " + code + "\n");
        }
        // alice/secret is the pair the login below posts and that the storage settings sign in
        // with.
        write(store, "users.properties", "alice = secret\n");
        new File(daemon.home, "dropbox").mkdirs();
        // Switches the daemon from filesystem to openbis storage and moves its store path into
        // datastore/store. This only works while the config file contains those exact strings.
        String settings = new String(Files.readAllBytes(daemon.configFile().toPath()), StandardCharsets.UTF_8)
                .replace("storage.type = filesystem", "storage.type = openbis").replace(daemon.home + "/store", store + "/store");
        write(daemon.home, "system.config", settings + "storage.dropbox.dir = " + daemon.home + "/dropbox\nstorage.openbis.url = " + store.toURI()
                + "\nstorage.openbis.username = alice\nstorage.openbis.password = secret\nstorage.dataset.size_property = SIZE\n"
                + "storage.dataset.target_path = .*/original\n");
        daemon.start();
        web = new WebClientSupport(daemon);
    }

    /**
     * Creates missing parent folders and overwrites a file that already exists.
     */
    private static void write(File folder, String path, String text) throws Exception
    {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        web.stop();
        daemon.stop();
    }

    @Test
    public void submitsTheChosenWorkflowOnTheSelectedDataset() throws Exception
    {
        web.post(web.get("/"), "login", "login:user", "alice", "login:password", "secret", "login:submit", "Login");
        Page page = web.get("/signedin/submission.xhtml");
        // The option label has the form name(code); once a workflow is chosen, the page lists the
        // RAW_TEXT datasets and keeps submit disabled until one is selected.
        page = web.post(page, "workflowForm", "workflowForm:workflow", "uppercase-words(WF1)");
        assertTrue(page.html, page.html.matches("(?s).*Input text \\(RAW_TEXT\\).*DS1.*DS2.*"));
        assertTrue(page.html, page.html.contains("<input disabled=\"true\" id=\"submission:submit\""));

        // The name of the selection input is generated, so it is found by its ending; the value
        // "1" selects the second row, DS2, which the last assertion expects as input.
        Matcher selection = Pattern.compile("name=\"([^\"]*datasets_selection)\"").matcher(page.html);
        assertTrue(page.html, selection.find());
        page = web.post(page, "submission", selection.group(1), "1");
        assertTrue(page.html, page.html.contains("<input id=\"submission:submit\""));
        page = web.post(page, "submission", "submission:email", "alice@example.org", "submission:submit", "Submit");
        Matcher submitted = Pattern.compile("Submission of the processings were successful: (\\w+)").matcher(page.html);
        assertTrue(page.html, submitted.find());
        // The process id is taken from the success message.
        daemon.waitForStatus(submitted.group(1), "COMPLETE", 60);
        String process = daemon.request("GET", "processes/" + submitted.group(1), null, null).body;
        assertTrue(process, process.contains("\"inputs\":{\"id\":\"DS2\""));
    }
}
