package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the daemon through Main with settings written to a temporary folder, and talks to its
 * REST API as a client would.
 */
public class DaemonTestSupport
{
    public final File home;

    public final int port;

    private Thread daemon;

    /**
     * Writes the settings: the keys of etc/system.config with folders below a new temporary folder,
     * a free port, and the given extra lines.
     */
    public DaemonTestSupport(String... extraSettings) throws IOException
    {
        this(new File("etc/system.config"), extraSettings);
    }

    /**
     * As above, with the keys of the given settings file; an extra line replaces the line of its key.
     */
    public DaemonTestSupport(File baseSettings, String... extraSettings) throws IOException
    {
        home = Files.createTempDirectory("bee-test").toFile();
        // Port 0 lets the system pick a free port; the socket is closed again so the daemon can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        StringBuilder settings = new StringBuilder();
        List<String> lines = new ArrayList<String>(Files.readAllLines(baseSettings.toPath()));
        for (String line : extraSettings)
        {
            // The prefix is the extra line up to and including '=', so its spacing must match the
            // base file exactly; every extra line must contain '=', since an empty prefix would
            // remove all lines.
            lines.removeIf(l -> l.startsWith(line.substring(0, line.indexOf('=') + 1)));
            lines.add(line);
        }
        for (String line : lines)
        {
            // Comments and lines without '=' are not written.
            if (!line.startsWith("#") && line.contains("="))
            {
                // Only the exact forms "= work/", "= etc/" and "system.rest.port = 9999" are
                // rewritten: work folders go below home, etc becomes absolute, the port becomes
                // the free one.
                settings.append(line.replace("= work/", "= " + home + "/").replace("= etc/", "= " + new File("etc").getAbsolutePath() + "/")
                        .replace("system.rest.port = 9999", "system.rest.port = " + port)).append('\n');
            }
        }
        Files.write(configFile().toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    public File configFile()
    {
        return new File(home, "system.config");
    }

    /** Starts Main in a thread and waits until the REST server answers. */
    public void start() throws Exception
    {
        // Main.main blocks until the daemon is stopped, hence its own thread; tests in this JVM
        // can then also reach Main's static state.
        daemon = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Main.main(new String[] { configFile().getPath() });
            }
        });
        daemon.start();
        // Tries for up to 20 s (100 × 200 ms); a refused connection throws IOException, while any
        // answer, even an error status, means the server is up.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                request("GET", "processes/countRunningProcesses", null, null);
                return;
            } catch (IOException e)
            {
                Thread.sleep(200);
            }
        }
        fail("The daemon did not start");
    }

    /** Stops the daemon through DELETE /apiv1/daemon and waits until Main returns. */
    public void stop() throws Exception
    {
        stop("daemon");
    }

    /** As above, through DELETE /apiv1/<path>, e.g. daemon?auth=<token>. */
    public void stop(String path) throws Exception
    {
        assertEquals("Success", request("DELETE", path, null, null).body);
        // Waits at most 30 s for Main to return.
        daemon.join(30000);
        if (daemon.isAlive())
        {
            fail("Main did not return after DELETE /apiv1/daemon");
        }
    }

    /** Creates a dataset folder <store>/<type>/<id> holding one text file. */
    public File createStoredDataset(String type, String id, String fileName, String text) throws IOException
    {
        File folder = new File(home, "store/" + type + "/" + id);
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    public static class Response
    {
        public final int status;

        public final String body;

        Response(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    /** Sends a request to http://127.0.0.1:<port>/apiv1/<path>. */
    public Response request(String method, String path, String contentType, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/apiv1/" + path).openConnection();
        connection.setRequestMethod(method);
        // The content type is only sent with a body.
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status does not throw here; it is returned with the error body.
        int status = connection.getResponseCode();
        return new Response(status, body(connection, status));
    }

    /** The body of an answer, the error body for a status of 400 or more. */
    public static String body(HttpURLConnection connection, int status) throws IOException
    {
        // For a status of 400 or more the input stream would throw; the error stream may be null,
        // and then the body is empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer))
            {
                content.write(buffer, 0, read);
            }
            in.close();
        }
        return new String(content.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Posts a workflow XML as the request body and returns the process id. */
    public String submit(String workflowXml) throws IOException
    {
        Response response = request("POST", "processes", "application/xml", workflowXml);
        assertEquals(response.body, 200, response.status);
        // The answer to a successful submission is the process id itself.
        return response.body;
    }

    /** The "status" of the process JSON, which comes last after its modules. */
    public String processStatus(String processId) throws IOException
    {
        // The $ anchors the match at the end of the body, so statuses of modules and tasks earlier
        // in the JSON are skipped; a body not ending this way gives null.
        Matcher matcher = Pattern.compile("\"status\":\"(\\w+)\"}$").matcher(request("GET", "processes/" + processId, null, null).body);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Waits until the process reaches the state, failing on another final state or after the time-out. */
    public void waitForStatus(String processId, String state, int seconds) throws Exception
    {
        String status = null;
        // Five polls of 200 ms per second, e.g. 150 polls for 30 seconds.
        for (int i = 0; i < seconds * 5; i++)
        {
            status = processStatus(processId);
            if (state.equals(status))
            {
                return;
            }
            Thread.sleep(200);
        }
        fail("Process " + processId + " is " + status + ", not " + state + ": " + request("GET", "processes/" + processId, null, null).body);
    }

    /** A workflow of one module whose task sleeps the given seconds, with the e-mail sleeper@example.org. */
    public static String sleeper(int seconds)
    {
        return "<workflow name=\"sleeper\" email=\"sleeper@example.org\"><hosts><run_on>local_host</run_on></hosts>"
                + "<modules>" + sleepModule("sleep", seconds) + "</modules></workflow>";
    }

    /** A module whose task sleeps the given seconds, with one relevant output <name>_out. */
    public static String sleepModule(String name, int seconds)
    {
        return "<module name=\"" + name + "\" required_runtime_minutes=\"5\"><executable><path>/bin/sleep</path>"
                + "<args><arg type=\"string\" value=\"" + seconds + "\"/></args></executable>"
                + "<output><datasets><dataset name=\"" + name + "_out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module>";
    }

    /** Whether a process with the command line runs on this machine. */
    public static boolean isRunning(String commandLine) throws Exception
    {
        // pgrep -f takes the command line as a regular expression against full command lines and
        // exits with 0 when at least one process matches.
        return new ProcessBuilder("pgrep", "-f", commandLine).start().waitFor() == 0;
    }

    public static String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
