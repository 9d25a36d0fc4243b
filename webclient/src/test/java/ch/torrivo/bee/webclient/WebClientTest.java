/*
 * Runs the web client over HTTP against one daemon that is started once for the whole class, and
 * checks each page with plain GET and form POST requests. The class setup stores a RAW dataset DS1
 * and starts the daemon. It then submits the lister workflow and waits until it is COMPLETE, so
 * every test can read a finished process. Each test starts from a new web session, mostly through
 * signIn, so cookies never carry over between tests, while the daemon and its processes are
 * shared.
 */
package ch.torrivo.bee.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.torrivo.bee.webclient.WebClientSupport.Page;
import ch.torrivo.bee.workflowmanager.DaemonTestSupport;
import ch.torrivo.cisd.openbis.common.api.client.OpenbisDataStore;

/**
 * The jobs of the web client over HTTP, against a running daemon: login, process list with abort,
 * process graph with module details and task log, process table, log viewer.
 */
public class WebClientTest
{
    /**
     * Shared by all tests; created and started in start, stopped in stop.
     */
    private static DaemonTestSupport daemon;

    /**
     * Built from the started daemon; newSession resets its cookies between tests.
     */
    private static WebClientSupport web;

    /** A finished process whose one task "list" wrote the input dataset's listing to stdout. */
    private static String lister;

    /**
     * One module, list, runs /bin/ls on the path of the dataset text, which is bound to DS1. The
     * abort test derives its sleeper workflow from this text by string replacement, so the
     * substrings lister, /bin/ls and the arg element must stay as written.
     */
    private static final String LISTER = "<workflow name=\"lister\" cleanup=\"false\"><hosts><run_on>local_host</run_on></hosts>"
            + "<input><dataset name=\"text\" id=\"DS1\" type=\"RAW\"/></input>"
            + "<modules><module name=\"list\" required_runtime_minutes=\"5\"><executable><path>/bin/ls</path>"
            + "<args><arg type=\"path\" value=\"dataset:text\"/></args></executable>"
            + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module></modules></workflow>";

    @BeforeClass
    public static void start() throws Exception
    {
        daemon = new DaemonTestSupport();
        // The dataset must exist before start; its single file a.txt is what the graph test
        // expects at the top of the task's stdout.
        daemon.createStoredDataset("RAW", "DS1", "a.txt", "hello big world\n");
        daemon.start();
        web = new WebClientSupport(daemon);
        lister = daemon.submit(LISTER);
        daemon.waitForStatus(lister, "COMPLETE", 60);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The web client is stopped before the daemon it talks to.
        web.stop();
        daemon.stop();
    }

    private static Page signIn() throws Exception
    {
        web.newSession();
        // A 302 redirect marks a successful login; the assertion shows the returned HTML if it
        // fails.
        Page login = web.post(web.get("/"), "login", "login:user", "alice", "login:password", "secret", "login:submit", "Login");
        assertEquals(login.html, 302, login.status);
        // Returns the process list, whose form ids the tests need for their later posts.
        return web.get("/signedin/processes.xhtml");
    }

    @Test
    public void loginWithPasswordOrOpenbisSession() throws Exception
    {
        web.newSession();
        Page page = web.get("/signedin/processes.xhtml");
        assertEquals(302, page.status);
        // Without a session, protected pages redirect to the root login page.
        assertTrue(page.location, page.location.endsWith("/"));

        page = web.post(web.get("/"), "login", "login:user", "alice", "login:password", "wrong", "login:submit", "Login");
        assertEquals(200, page.status);
        assertTrue(page.html, page.html.contains("Login failed"));
        // A failed login leaves the session unauthenticated.
        assertEquals(302, web.get("/signedin/processes.xhtml").status);

        // Posts from the error page, which renders the login form again.
        page = web.post(page, "login", "login:user", "alice", "login:password", "secret", "login:submit", "Login");
        assertEquals(302, page.status);
        assertTrue(page.location, page.location.contains("/signedin/processes.xhtml"));
        page = web.get("/signedin/processes.xhtml");
        assertEquals(200, page.status);
        assertTrue(page.html, page.html.contains("Log viewer"));

        // entry from openBIS: an active session token, and the page without the header
        web.newSession();
        // The token comes from the data store with the same credentials; a page entered this way
        // omits the Log viewer link.
        String token = new OpenbisDataStore(web.dataStore.toURI().toString()).login("alice", "secret");
        page = web.get("/signedin/processes.xhtml?sessionId=" + token);
        assertEquals(200, page.status);
        assertTrue(page.html, page.html.contains("Processes"));
        assertFalse(page.html, page.html.contains("Log viewer"));
        web.newSession();
        // A token the data store never issued gets the login redirect.
        assertEquals(302, web.get("/signedin/processes.xhtml?sessionId=alice-0000").status);
    }

    @Test
    public void processListShowsProcessesAndAbortsOne() throws Exception
    {
        // sleep 300 keeps the process RUNNING long enough to be aborted from the page.
        String sleeper = daemon.submit(LISTER.replace("lister", "sleeper").replace("/bin/ls", "/bin/sleep")
                .replace("<arg type=\"path\" value=\"dataset:text\"/>", "<arg type=\"string\" value=\"300\"/>"));
        daemon.waitForStatus(sleeper, "RUNNING", 30);
        Page page = signIn();
        // (?s) lets dot match newlines; the pattern also requires the lister row before the
        // sleeper row.
        assertTrue(page.html, page.html.matches("(?s).*" + lister + ".*lister.*COMPLETE.*" + sleeper + ".*sleeper.*RUNNING.*"));

        // Searching from the sleeper's id makes clientId return that row's abort button, not the
        // lister's.
        String abort = WebClientSupport.clientId(page.html.substring(page.html.indexOf(sleeper)), ":abort");
        page = web.post(page, "processes", abort, "Abort", "processId", sleeper);
        assertTrue(page.html, page.html.contains("Aborting of process " + sleeper + " was successful"));
        daemon.waitForStatus(sleeper, "ABORTED", 30);
        page = web.get("/signedin/processes.xhtml");
        assertTrue(page.html, page.html.matches("(?s).*" + sleeper + ".*sleeper.*ABORTED.*"));
    }

    @Test
    public void processGraphShowsModuleDetailsAndTaskLog() throws Exception
    {
        Page page = signIn();
        // Captures the client id of the details link whose text is the lister's process id.
        Matcher details = Pattern.compile("id=\"([^\"]*:details)\"[^>]*>" + lister + "<").matcher(page.html);
        assertTrue(page.html, details.find());
        page = web.post(page, "processes", details.group(1), details.group(1), "processId", lister);
        assertEquals(302, page.status);
        assertTrue(page.location, page.location.contains("/signedin/processDetailsGraph.xhtml?processId=" + lister));
        page = web.get("/signedin/processDetailsGraph.xhtml?processId=" + lister);
        assertTrue(page.html, page.html.contains("var nodes = [{'id': 'list'"));
        assertTrue(page.html, page.html.contains("var edges = [{ \"u\": \"text\",     \"v\": \"list\"}]"));
        // No module panel is shown until a module is selected.
        assertFalse(page.html, page.html.contains("Module list"));

        page = web.post(page, "mainMenuFormSmall", "mainMenuFormSmall:selectedModule", "list", "mainMenuFormSmall:selectModuleButton", "");
        assertTrue(page.html, page.html.contains("Module list"));
        assertTrue(page.html, page.html.contains("State: COMPLETE"));

        String log = WebClientSupport.clientId(page.html, ":log");
        // The task id is read from the script data embedded in the page.
        Matcher task = Pattern.compile("'task':'(\\w+)'").matcher(page.html);
        assertTrue(page.html, task.find());
        page = web.post(page, "mainMenuFormSmall", log, log, "module", "list", "task", task.group(1));
        // ls on the dataset path prints a.txt first, so stdout must start with it.
        assertTrue(page.html, page.html.contains("<pre id=\"stdout\">a.txt"));
    }

    @Test
    public void processTableShowsModulesAndTasks() throws Exception
    {
        signIn();
        Page page = web.get("/signedin/processDetails.xhtml?processId=" + lister);
        // Expects the module state, the task list_task with VALIDATION_OK, and the command, in
        // that order.
        assertTrue(page.html, page.html.matches("(?s).*list: COMPLETE.*list_task.*VALIDATION_OK.*/bin/ls.*"));
    }

    @Test
    public void logViewerShowsTheLastLinesWithAWord() throws Exception
    {
        signIn();
        Page page = web.get("/signedin/logViewer.xhtml");
        page = web.post(page, "log", "log:rows", "1000", "log:filter", "has changed to", "log:refresh", "Refresh");
        // 18 is the length of the opening pre tag, so the substring starts right after it.
        String content = page.html.substring(page.html.indexOf("<pre id=\"content\">") + 18, page.html.indexOf("</pre>"));
        assertTrue(content, content.contains("lister(" + lister + "):list:list_task"));
        // Every returned line must contain the filter text, which shows the filter was applied.
        for (String line : content.trim().split("\n"))
        {
            assertTrue(line, line.contains("has changed to"));
        }
    }
}
