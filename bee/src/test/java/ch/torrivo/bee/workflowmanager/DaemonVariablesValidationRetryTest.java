/*
 * Runs one daemon for the whole class, started with a RAW dataset DS1 in its store, and drives it
 * only over REST. Tests submit through postForm or DaemonTestSupport.submit, poll waitForStatus,
 * then read the process JSON or the files under the temporary store. All tests share that daemon
 * and its store, so datasets created by one test stay there for the others. The private helpers
 * read the JSON by string search and regular expressions, so they rely on the field order the
 * daemon writes, such as a module's name coming before its status.
 */
package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport.Response;

/**
 * Form submissions with api.* variables and by workflow.id, variable substitution, output validation
 * and retries of failed tasks, run in the daemon started through Main and used over REST.
 */
public class DaemonVariablesValidationRetryTest
{
    /**
     * Shared by every test; created and started in startDaemon and stopped in stopDaemon.
     */
    private static DaemonTestSupport daemon;

    /**
     * Workflow template with two api.* variables, as the refused request's message about 1 against
     * 2 shows; each test that uses it reads it afresh.
     */
    private static final String FORM = "src/test/resources/workflows/wordsplit-form.xml";

    /**
     * Module rule: in the out folder, content_regex ^ok must match result.txt exactly 2 times,
     * else the module gets validation_error with this message;
     * failingErrorRulesEndTheWorkflowInError raises the target to 3 so that it fails.
     */
    private static final String CONTENT_OK = "<validation mode=\"content\" sub_dir=\"out\" regex=\"result\\.txt\" content_regex=\"^ok\" comparator=\"equal\""
            + " target_value=\"2\" fail_status=\"validation_error\" fail_message=\"two ok lines expected\"/>";

    /**
     * Task rule on the file named by ${task.log_stdout}: done must match exactly once; the failing
     * test swaps done for nothing so that every try fails.
     */
    private static final String STDOUT_SAYS_DONE = "<validation mode=\"content\" regex=\"${task.log_stdout}\" content_regex=\"done\" comparator=\"equal\""
            + " target_value=\"1\" fail_status=\"validation_error\" fail_message=\"stdout must say done\"/>";

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // DS1 holds one line of three words, which the wordsplit form turns into one word per
        // line.
        daemon = new DaemonTestSupport();
        daemon.createStoredDataset("RAW", "DS1", "a.txt", "hello form world\n");
        daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        daemon.stop();
    }

    @Test
    public void formVariablesAreReplacedAndTheWorkflowRunsToComplete() throws Exception
    {
        // The workflow key carries the whole XML, and the two api.* values fill its two variables.
        Response response = postForm("workflow", DaemonTestSupport.read(FORM), "api.dataset", "DS1", "api.outname", "words");
        // On success the body is the new process id, used for the status and store paths below; it
        // is also the assertion message, so a refusal shows its reason.
        assertEquals(response.body, 200, response.status);
        daemon.waitForStatus(response.body, "COMPLETE", 30);
        // Output lies in store/<type>/<process id>/<module>/, here each word of DS1 on its own
        // line.
        assertEquals("hello\nform\nworld\n", DaemonTestSupport.read(daemon.home + "/store/WORDS/" + response.body + "/wordsplit/words.txt"));
    }

    @Test
    public void formWithWrongVariablesOrWithoutAKnownWorkflowIsRefused() throws Exception
    {
        String workflow = DaemonTestSupport.read(FORM);
        // One variable short: refused with 400, and the message counts both sides.
        Response tooFew = postForm("workflow", workflow, "api.dataset", "DS1");
        assertEquals(400, tooFew.status);
        assertTrue(tooFew.body, tooFew.body.contains("the request contains 1 and the workflow description 2"));
        // One api.* variable too many is refused as well.
        assertEquals(400, postForm("workflow", workflow, "api.dataset", "DS1", "api.outname", "w", "api.more", "x").status);
        // A key without the api. prefix, here input, is refused and named in the message.
        Response unknownKey = postForm("workflow", workflow, "api.dataset", "DS1", "api.outname", "w", "input", "x");
        assertEquals(400, unknownKey.status);
        assertTrue(unknownKey.body, unknownKey.body.contains("'input' which is not supported"));
        // Variables alone, with neither workflow nor workflow.id, are refused.
        assertEquals(400, postForm("api.dataset", "DS1").status);
        // An id with no HCS_BEE_WORKFLOW_XML dataset in the store is refused.
        Response unknownId = postForm("workflow.id", "NO_SUCH_WORKFLOW");
        assertEquals(400, unknownId.status);
        assertTrue(unknownId.body, unknownId.body.contains("'NO_SUCH_WORKFLOW' is not valid"));
        // A dataset of the workflow type that holds no XML file gets the same refusal as an
        // unknown id.
        daemon.createStoredDataset("HCS_BEE_WORKFLOW_XML", "WF_WITHOUT_XML", "notes.txt", "no workflow here\n");
        Response withoutXml = postForm("workflow.id", "WF_WITHOUT_XML");
        assertEquals(400, withoutXml.status);
        assertTrue(withoutXml.body, withoutXml.body.contains("'WF_WITHOUT_XML' is not valid"));
    }

    @Test
    public void workflowStoredAsDatasetRunsByItsIdAndCarriesIt() throws Exception
    {
        // Stored under id WF1 as wordsplit-by-id.xml; the asserts below expect the process to take
        // its id from the dataset and its name from the file name without .xml.
        File folder = daemon.createStoredDataset("HCS_BEE_WORKFLOW_XML", "WF1", "wordsplit-by-id.xml", DaemonTestSupport.read(FORM));
        assertTrue(folder.isDirectory());
        Response response = postForm("workflow.id", "WF1", "api.dataset", "DS1", "api.outname", "byid");
        assertEquals(response.body, 200, response.status);
        daemon.waitForStatus(response.body, "COMPLETE", 30);
        // Read from the workflow manager of the daemon running in this JVM, reached statically
        // through Main rather than over REST.
        assertEquals("WF1", Main.getWorkflowManager().getWorkflow(response.body).getId());
        assertEquals("wordsplit-by-id", Main.getWorkflowManager().getWorkflow(response.body).getName());
        assertTrue(new File(daemon.home + "/store/WORDS/" + response.body + "/wordsplit/words.txt").isFile());
    }

    @Test
    public void parallelModuleRunsTheHighestMatchingVersionOncePerBlockOfIndexes() throws Exception
    {
        // Five .txt files in one dataset LINES; other.dat does not match the *.txt that pick.sh
        // lists, so it never reaches a part.
        for (int i = 1; i <= 5; i++)
        {
            daemon.createStoredDataset("RAW", "LINES", "f" + i + ".txt", "line " + i + "\n");
        }
        daemon.createStoredDataset("RAW", "LINES", "other.dat", "not indexed\n");
        File tools = new File(daemon.home, "tools");
        // Versions 1.2.0 and 1.10.0 order differently as text and as numbers; the assert below
        // expects pick-1.10.0, not 2.0.0.
        for (String version : new String[] { "1.2.0", "1.10.0", "2.0.0" })
        {
            File script = new File(tools, "pick-" + version + "/pick.sh");
            script.getParentFile().mkdirs();
            // pick.sh <dataset> <from> <to> <output>: the from-th to to-th .txt file into <output>/part_<from>_<to>.txt
            Files.write(script.toPath(), ("#!/bin/sh\nmkdir -p \"$4\" && ls \"$1\"/*.txt | sort | sed -n \"$2,$3p\" | xargs cat > \"$4/part_$2_$3.txt\""
                    + " && echo " + version + "\n").getBytes(StandardCharsets.UTF_8));
            // The script is the task's executable, so it needs the execute bit.
            script.setExecutable(true);
        }
        // @TOOLS@ becomes the tools folder, so the executable paths in the process JSON start with
        // tools.getPath().
        String id = daemon.submit(DaemonTestSupport.read("src/test/resources/workflows/pick-parallel.xml").replace("@TOOLS@", tools.getPath()));
        daemon.waitForStatus(id, "COMPLETE", 30);

        String parts = daemon.home + "/store/PARTS/" + id + "/pick/";
        // Five indexes in blocks of two give 1-2, 3-4 and 5-5, so the last block is shorter; each
        // part holds the lines of its files.
        assertEquals("line 1\nline 2\n", DaemonTestSupport.read(parts + "part_1_2.txt"));
        assertEquals("line 3\nline 4\n", DaemonTestSupport.read(parts + "part_3_4.txt"));
        assertEquals("line 5\n", DaemonTestSupport.read(parts + "part_5_5.txt"));
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        // One task per block, 3 in all, and each ran pick-1.10.0.
        assertEquals(3, count(process, "\"executable\":\"" + tools.getPath() + "/pick-1.10.0/pick.sh\""));
    }

    @Test
    public void rulesThatHoldLetTheModuleGoOnAndWarningsAreShown() throws Exception
    {
        // Rules whose fail_status is validation_warning only warn when they fail; the asserts
        // expect the stderr rule's message as the one warning.
        String id = daemon.submit(validations(CONTENT_OK
                + "<validation mode=\"count\" sub_dir=\"out\" regex=\".*\\.txt\" comparator=\"equal\" target_value=\"2\" fail_status=\"validation_error\"/>"
                + "<validation mode=\"size\" sub_dir=\"out\" regex=\"result\\.txt\" comparator=\"greater\" target_value=\"0\" fail_status=\"validation_error\"/>"
                + "<validation mode=\"count\" sub_dir=\"out\" regex=\".*\" comparator=\"greater\" target_value=\"5\" fail_status=\"validation_warning\"/>",
                STDOUT_SAYS_DONE + "<validation mode=\"size\" regex=\"${task.log_stderr}\" comparator=\"equal\" target_value=\"0\""
                        + " fail_status=\"validation_warning\" fail_message=\"stderr is not empty\"/>"));
        daemon.waitForStatus(id, "COMPLETE", 30);
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        // A failed warning rule moves the module through POST_CHECK_WARNING, yet the workflow
        // still ends COMPLETE.
        assertTrue(process, process.contains("Status changed to POST_CHECK_WARNING"));
        assertTrue(process, process.contains("\"status\":\"VALIDATION_WARNING\""));
        // The JSON escapes the newline after each message, hence the doubled backslash before n.
        assertTrue(process, process.contains("\"validationErrors\":\"\",\"validationWarnings\":\"stderr is not empty\\n\""));
    }

    @Test
    public void failingErrorRulesEndTheWorkflowInError() throws Exception
    {
        // Two workflows run side by side: in the first only the module rule fails, needing 3 ok
        // matches; in the second only the task rule fails.
        String moduleRule = daemon.submit(validations(CONTENT_OK.replace("\"2\"", "\"3\""), STDOUT_SAYS_DONE));
        String taskRule = daemon.submit(validations(CONTENT_OK, STDOUT_SAYS_DONE.replace("\"done\"", "\"nothing\"")));
        daemon.waitForStatus(moduleRule, "ERROR", 30);
        // A failing module rule leaves the module in POST_CHECK_ERROR, while the task rule case
        // below ends the module in ERROR.
        assertEquals("POST_CHECK_ERROR", moduleStatus(moduleRule, "produce"));

        // a task whose rule fails is retried like a failed one: three tries, then the module ends in ERROR
        daemon.waitForStatus(taskRule, "ERROR", 40);
        String process = daemon.request("GET", "processes/" + taskRule, null, null).body;
        // Each of the three tries records the message once, so it occurs three times.
        assertEquals(process, 3, count(process, "\"validationErrors\":\"stdout must say done\\n\""));
        assertEquals("ERROR", moduleStatus(taskRule, "produce"));
    }

    @Test
    public void failedTaskIsRetriedThenModuleAndWorkflowEndInError() throws Exception
    {
        // no required_runtime_minutes: the local handler has no queue for the retry's runtime check
        String id = daemon.submit("<workflow name=\"failing\"><hosts><run_on>local_host</run_on></hosts><modules><module name=\"broken\">"
                + "<executable><path>/bin/sh</path><args><arg type=\"string\" value=\"-c\"/><arg type=\"string\" value=\"echo try &gt;&amp;2; exit 3\"/></args></executable>"
                + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module></modules></workflow>");
        // The shell writes try to stderr and exits with 3, so every try fails.
        daemon.waitForStatus(id, "ERROR", 30);
        String process = daemon.request("GET", "processes/" + id, null, null).body;
        // Three tries, each logged as a change to FAILED, before the module gives up.
        assertEquals(process, 3, count(process, "Status changed to FAILED."));
        assertEquals("ERROR", moduleStatus(id, "broken"));
        // The history must end with the change to ERROR: its last entry is followed directly by
        // the id field.
        assertTrue(process, process.matches(".*\"history\":\"[^\"]*Status changed to ERROR\\\\n\",\"id\":\"" + id + "\".*"));
        // The greedy leading .* makes find take the last task named broken_task in the JSON, taken
        // here as the last try; its id is the digits before logAvailable.
        Matcher lastTry = Pattern.compile(".*\"id\":\"(\\d+)\",\"logAvailable\":\"true\",\"name\":\"broken_task\"").matcher(process);
        assertTrue(process, lastTry.find());
        // The endpoint processes/<id>/<module>/<task id> gives the task's log, and jsonField turns
        // the escaped newline back into a real one.
        assertEquals("try\n", jsonField(daemon.request("GET", "processes/" + id + "/broken/" + lastTry.group(1), null, null).body, "stdErr"));
    }

    private static String validations(String moduleRules, String taskRules) throws IOException
    {
        // validations.xml has @MODULE@ and @TASK@ markers that take the module and task rule
        // elements as they are.
        return DaemonTestSupport.read("src/test/resources/workflows/validations.xml").replace("@MODULE@", moduleRules).replace("@TASK@", taskRules);
    }

    /**
     * Takes keys and values in turns, URL-encoded and joined by & and =; for instance ("a b", "c")
     * gives a+b=c, and an odd count throws on the last key.
     */
    private static Response postForm(String... keysAndValues) throws IOException
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        return daemon.request("POST", "processes", "application/x-www-form-urlencoded", form.toString());
    }

    private static int count(String text, String part)
    {
        int count = 0;
        // Restarting one past each hit counts overlapping occurrences too: aa occurs twice in aaa.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1))
        {
            count++;
        }
        return count;
    }

    private static String moduleStatus(String processId, String module) throws IOException
    {
        // Splits once at the module's name and reads the first status after it; a module name not
        // in the JSON leaves one piece, and [1] throws.
        return jsonField(daemon.request("GET", "processes/" + processId, null, null).body.split("\"name\":\"" + module + "\",", 2)[1], "status");
    }

    private static String jsonField(String json, String field)
    {
        // Takes the first quoted value of the field, and turns only escaped newlines back into
        // newlines.
        Matcher matcher = Pattern.compile("\"" + field + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(json, matcher.find());
        return matcher.group(1).replace("\\n", "\n");
    }
}
