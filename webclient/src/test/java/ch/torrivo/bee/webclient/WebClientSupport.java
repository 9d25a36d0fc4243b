/*
 * Runs the web client in an embedded Jetty and acts as a plain HTTP browser against it. The
 * constructor writes the users file and the web client config, publishes the config path as a
 * system property and starts the server. It also installs a process-wide cookie manager, so get
 * and post share one session until newSession replaces it. post rebuilds a form from the HTML of a
 * previously fetched Page, so each step of a test posts from the page it got last.
 */
package ch.torrivo.bee.webclient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import ch.torrivo.bee.workflowmanager.DaemonTestSupport;

/**
 * Starts the web client (src/main/webapp and its classes) in an embedded Jetty against a daemon of
 * DaemonTestSupport and an openBIS data store folder with the user alice, and uses its pages as a
 * browser without JavaScript would: GET, and POST of the forms.
 */
public class WebClientSupport
{
    public final File dataStore;

    private final Server server;

    public WebClientSupport(DaemonTestSupport daemon) throws Exception
    {
        dataStore = new File(daemon.home, "datastore");
        new File(dataStore, "datasets").mkdirs();
        // Overwrites any users file already there with alice/secret, so a test that wrote one must
        // use the same credentials.
        Files.write(new File(dataStore, "users.properties").toPath(), "alice = secret\n".getBytes(StandardCharsets.UTF_8));
        File config = new File(daemon.home, "webclient.properties");
        String settings = "bee.daemon.baseurl = http://127.0.0.1:" + daemon.port + "/apiv1\nopenbis.url = " + dataStore.toURI()
                + "\nbee.logpath = " + System.getProperty("org.slf4j.simpleLogger.logFile") + "\n";
        Files.write(config.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        // Set before the server starts, from a file in the daemon's home.
        System.setProperty("bee.webclient.config", config.getPath());

        String webclient = System.getProperty("basedir");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so Jetty binds a free one; request reads it back from the connector.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(webclient + "/src/main/webapp", "/");
        // Classes on the test classpath take precedence over those of the webapp.
        context.setParentLoaderPriority(true);
        // The compiled web client classes in target/classes serve as WEB-INF/classes, since no
        // packaged war is used.
        context.getMetaData().setWebInfClassesDirs(Arrays.asList(Resource.newResource(new File(webclient, "target/classes"))));
        // Puts annotation scanning ahead of the jetty-web.xml step so that annotated classes in
        // the webapp are registered.
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                AnnotationConfiguration.class.getName());
        // Mojarra registers its listener through a TLD, which only a container with JSP support reads
        context.addEventListener(new com.sun.faces.config.ConfigureListener());
        server.setHandler(context);
        server.start();
        // HttpURLConnection uses the default cookie handler, so the session cookie from one
        // response is sent with every later request.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    /** Forgets the session cookie: the next request starts a new session. */
    public void newSession()
    {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * A response as received: status code, Location header (null when absent) and body.
     */
    public static class Page
    {
        public final int status;

        public final String location;

        public final String html;

        Page(int status, String location, String html)
        {
            this.status = status;
            this.location = location;
            this.html = html;
        }
    }

    /** GET of a path below the web client's root, e.g. "/signedin/processes.xhtml"; redirects are not followed. */
    public Page get(String path) throws IOException
    {
        return request(path, null);
    }

    /**
     * POST of the form of the given id of the page, with its inputs (submit buttons left out) and the given
     * values.
     */
    public Page post(Page page, String formId, String... nameValues) throws IOException
    {
        // Matches the action first and the id afterwards within the same tag, up to the first
        // closing form tag. Forms are assumed not to be nested.
        Matcher form = Pattern.compile("<form action=\"([^\"]*)\"[^>]* id=\"" + formId + "\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page.html);
        if (!form.find())
        {
            throw new AssertionError("No form " + formId + " in " + page.html);
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Only input tags are collected, so select and textarea values must be passed in
        // nameValues.
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group(2));
        while (input.find())
        {
            String name = attribute(input.group(1), "name");
            // Submit buttons are left out so that only the button named in nameValues is sent, as
            // a browser sends only the clicked one.
            if (name != null && !"submit".equals(attribute(input.group(1), "type")))
            {
                values.put(name, attribute(input.group(1), "value") == null ? "" : attribute(input.group(1), "value"));
            }
        }
        // Pairs override the page's values; the LinkedHashMap keeps page order and appends new
        // names. An odd number of arguments fails on the missing value.
        for (int i = 0; i < nameValues.length; i += 2)
        {
            values.put(nameValues[i], nameValues[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet())
        {
            // Values read from HTML are unescaped first, so "a&amp;b" is sent as a%26b.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.getValue().replace("&amp;", "&"), "UTF-8"));
        }
        return request(form.group(1).replace("&amp;", "&"), body.toString());
    }

    /** The first client id that ends with the given id, e.g. ":abort". */
    public static String clientId(String html, String endOfId)
    {
        // Returns the first match in document order; the ending is quoted so that characters such
        // as ":" are taken literally.
        Matcher id = Pattern.compile("id=\"([^\"]*" + Pattern.quote(endOfId) + ")\"").matcher(html);
        if (!id.find())
        {
            throw new AssertionError("No element with an id ending in " + endOfId + " in " + html);
        }
        return id.group(1);
    }

    private static String attribute(String tag, String name)
    {
        // The \b keeps "type" from matching inside "subtype"; the first occurrence wins, and null
        // means the attribute is absent.
        Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return value.find() ? value.group(1) : null;
    }

    private Page request(String path, String form) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path).openConnection();
        // Redirects are not followed, so callers see the 3xx status and its Location header.
        connection.setInstanceFollowRedirects(false);
        if (form != null)
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String body = DaemonTestSupport.body(connection, status);
        return new Page(status, connection.getHeaderField("Location"), body);
    }
}
