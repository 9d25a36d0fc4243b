/*
 * Holds the web client's settings for the daemon base URL, openBIS URL and log path, built once at
 * construction from fixed defaults overlaid by an optional properties file. The file path comes
 * from the bee.webclient.config system property; without it, or if the file can't be opened, the
 * defaults alone apply.
 */
package ch.torrivo.bee.webclient.configuration;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

import org.slf4j.Logger;

@ManagedBean
@ApplicationScoped
public class WebClientConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String BEE_WEBCLIENT_CONFIG_KEY = "bee.webclient.config";

    private static final String BEE_LOG_PATH_KEY = "bee.logpath";

    private static final String DAEMON_BASE_URL = "http://localhost:9999/apiv1";

    private static final String DAEMON_BASE_URL_KEY = "bee.daemon.baseurl";

    private static final String OPENBIS_URL = "https://localhost:8443/";

    private static final String OPENBIS_URL_KEY = "openbis.url";

    private static final Logger log =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, WebClientConfiguration.class);

    private Properties config;

    /**
     * All three keys get defaults, so each getter returns a value even when the external file
     * omits a key.
     */
    public WebClientConfiguration()
    {
        Properties def = new Properties();
        def.setProperty(DAEMON_BASE_URL_KEY, DAEMON_BASE_URL);
        def.setProperty(OPENBIS_URL_KEY, OPENBIS_URL);
        def.setProperty(BEE_LOG_PATH_KEY,
                "/Users/exampleuser/bee_build/sandbox/current/log/bee_log.txt");
        this.config = def;

        String configPath = System.getProperty(BEE_WEBCLIENT_CONFIG_KEY);
        if (configPath != null)
        {
            // Passing def as the defaults table makes keys missing from the file fall back to the
            // built-in values instead of vanishing.
            this.config = new Properties(def);
            try (FileInputStream configFile = new FileInputStream(configPath))
            {
                this.config.load(configFile);
                log.debug("Configuration loaded from " + configPath);
            } catch (IOException e)
            {
                log.error(
                        "Cannot open provided configuration file: " + configPath
                                + ",default settings will be used.", e);
            }
        } else
        {
            log.debug("No external configuration is provided");
        }
    }

    public String getDaemonBaseUrl()
    {

        return config.getProperty(DAEMON_BASE_URL_KEY);
    }

    public String openBISUrl()
    {
        return config.getProperty(OPENBIS_URL_KEY);
    }

    public String getLogPath()
    {
        return config.getProperty(BEE_LOG_PATH_KEY);
    }

}
