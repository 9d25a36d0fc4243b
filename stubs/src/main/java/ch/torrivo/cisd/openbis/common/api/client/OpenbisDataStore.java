package ch.torrivo.cisd.openbis.common.api.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import ch.torrivo.cisd.common.exceptions.UserFailureException;

/**
 * Part of the openBIS stand-in (openBIS is a server that can't be had here): a folder on this
 * machine plays the openBIS server and its data store. The openBIS URL setting names the folder
 * ("file:///path/" or a plain path; a trailing "/openbis" is ignored). Layout:
 * <pre>
 * users.properties             user = password, the users that may sign in
 * sessions/&lt;token&gt;             one file per active session; the token is "&lt;user&gt;-&lt;random&gt;"
 * datasets/&lt;CODE&gt;.properties   metadata of a dataset: type, sample, experiment, container,
 *                              contained (comma-separated codes), property.&lt;NAME&gt; = value
 *                              (NAME is upper-cased, as openBIS property codes are)
 * samples/&lt;CODE&gt;.properties    properties of sample /SPACE/CODE: property.&lt;NAME&gt; = value
 * store/&lt;CODE&gt;/                the files of a dataset (the data store's store root)
 * </pre>
 */
public class OpenbisDataStore
{
    private static final String PROPERTY_PREFIX = "property.";

    private final File root;

    public OpenbisDataStore(String openbisUrl)
    {
        String location = openbisUrl.trim().replaceAll("/+$", "").replaceAll("/openbis$", "");
        this.root = location.startsWith("file:") ? new File(URI.create(location)) : new File(location);
        if (!root.isDirectory())
        {
            throw new IllegalArgumentException("The openBIS data store folder '" + root + "' does not exist.");
        }
    }

    public File getRoot()
    {
        return root;
    }

    /** Signs the user in and returns a new session token; wrong credentials throw. */
    public String login(String user, String password)
    {
        Properties users = read(new File(root, "users.properties"));
        if (user == null || password == null || !password.equals(users.getProperty(user)))
        {
            throw new UserFailureException("Authentication of user '" + user + "' failed.");
        }
        String token = user + "-" + UUID.randomUUID().toString().replace("-", "");
        File session = new File(root, "sessions/" + token);
        session.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(session))
        {
            out.write(user.getBytes("UTF-8"));
        } catch (IOException e)
        {
            throw new IllegalStateException("The session could not be stored in " + session, e);
        }
        return token;
    }

    public boolean isSessionActive(String token)
    {
        return token != null && !token.isEmpty() && !token.contains("/") && new File(root, "sessions/" + token).isFile();
    }

    public void logout(String token)
    {
        if (isSessionActive(token))
        {
            new File(root, "sessions/" + token).delete();
        }
    }

    /** The metadata of a dataset, or null if there is no such dataset. */
    public Properties getDataSetMetadata(String code)
    {
        File file = new File(root, "datasets/" + code + ".properties");
        return code != null && file.isFile() ? read(file) : null;
    }

    /** The codes of all datasets, in name order. */
    public List<String> listDataSetCodes()
    {
        List<String> codes = new ArrayList<String>();
        String[] names = new File(root, "datasets").list();
        if (names != null)
        {
            java.util.Arrays.sort(names);
            for (String name : names)
            {
                if (name.endsWith(".properties"))
                {
                    codes.add(name.substring(0, name.length() - ".properties".length()));
                }
            }
        }
        return codes;
    }

    /** The properties of sample /SPACE/CODE (the last part of the identifier names the file). */
    public Properties getSampleMetadata(String sampleIdentifier)
    {
        String code = sampleIdentifier.substring(sampleIdentifier.lastIndexOf('/') + 1);
        File file = new File(root, "samples/" + code + ".properties");
        return file.isFile() ? read(file) : new Properties();
    }

    /** The property.&lt;NAME&gt; entries of a metadata file, by NAME. */
    public static Map<String, String> getPrefixedProperties(Properties metadata)
    {
        Map<String, String> properties = new HashMap<String, String>();
        for (String key : metadata.stringPropertyNames())
        {
            if (key.startsWith(PROPERTY_PREFIX))
            {
                properties.put(key.substring(PROPERTY_PREFIX.length()).toUpperCase(), metadata.getProperty(key));
            }
        }
        return properties;
    }

    /** The folder holding the files of a dataset. */
    public File getDataSetFolder(String code)
    {
        return new File(root, "store/" + code);
    }

    private static Properties read(File file)
    {
        Properties properties = new Properties();
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            } catch (IOException e)
            {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return properties;
    }
}
