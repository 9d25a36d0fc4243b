/*
 * Starts the daemon: loads the configuration from the path in the first argument or from the
 * default, configures FileUtils, builds the WorkflowManager and a WorkflowStarter, and serves the
 * REST resources through Grizzly with both objects injected. The main thread then checks the run
 * flag once a second. Calling stop() from any thread clears the flag, after which main stops the
 * server and then the manager. Any exception during startup or while waiting is logged, and main
 * returns.
 */
package ch.torrivo.bee.workflowmanager;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.dataset.DatasetEquivalenceCheckerFactory;
import ch.torrivo.bee.workflowmanager.dataset.DatasetEquivalenceCheckerFactoryImpl;

import com.sun.jersey.api.container.grizzly2.GrizzlyServerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;

import java.io.IOException;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.vfs2.FileSystemException;
import org.glassfish.grizzly.http.server.HttpServer;
import org.slf4j.Logger;

/**
 * Main class.
 * 
 */

public class Main
{
	public static final String REST_API_VERSION = "/apiv1/";
	private static final Logger applicationLogger = LoggerCreator.getLogger(LoggerFunction.APPLICATION, Main.class);
	
	/**
	 * Volatile so that a stop() call made on another thread, such as a REST handler, is seen by
	 * the polling loop in main.
	 */
	private static volatile boolean run = true;
	private static WorkflowManager workflowManager;
	private static HttpServer server;

	public static void main(String[] args)
	{
		try
		{
			// Reset so that a flag cleared by an earlier stop() does not end this run's wait loop
			// at once.
			run = true;
			SystemConfig systemConfiguration = SystemConfig.getInstance();
			// optional argument: location of a configuration file, otherwise the default configuration is loaded
			if (args.length > 0)
			{
				systemConfiguration.loadConfig(args[0]);
			} else
			{
				systemConfiguration.loadConfig();
			}

			// configure the FileUtils methods to be used later
			FileUtils.setConfig(systemConfiguration.getStorageDirh5Executable(), systemConfiguration.getSystemRsyncExecutable(),
					systemConfiguration.getStorageHdf5Extensions());

			workflowManager = new WorkflowManager(systemConfiguration);
			applicationLogger.debug("Workflowmanager's been created.");

			// Start the Rest server
			String restServerScheme = systemConfiguration.getSystemRestScheme();
			String restServerHostname = systemConfiguration.getSystemRestHostname();
			int restServerPort = systemConfiguration.getSystemRestPort();
			server = startServer(restServerScheme, restServerHostname, restServerPort, workflowManager, createWorkflowStarterWithEquivalenceChecker(systemConfiguration));
			server.start();
			
			applicationLogger.debug("Rest server started with scheme '{}' on host '{}' port '{}', with API Version '{}'.", restServerScheme, restServerHostname, restServerPort, REST_API_VERSION);

			// Checked once per second, so shutdown begins up to about a second after stop() is
			// called.
			while (run)
			{
				Thread.sleep(1000);
			}

			// Reached only when the loop ends through stop(); an exception skips shutdown and goes
			// straight to the log.
			stopServices();
			applicationLogger.debug("Daemon was shut down. Bye");
		} catch (Exception e)
		{
			applicationLogger.error("Failed to start up daemon", e);
		}

	}

	public static WorkflowStarter createWorkflowStarter(SystemConfig systemConfiguration) throws FileSystemException
	{
		// Both scratch directories are resolved through FileUtils with false as the second
		// argument; a resolution failure propagates as FileSystemException.
		return new WorkflowStarter(FileUtils.resolveDirectory(systemConfiguration.getClusterScratchDir(), false), FileUtils.resolveDirectory(systemConfiguration.getLocalScratchDir(),false), 
				systemConfiguration.getWorkflowVariableResolver());
	}

	/**
	 * Creates the {@link WorkflowStarter} instance and sets the {@link DatasetEquivalenceCheckerFactory} if equivalence checking is on.
	 */
	public static WorkflowStarter createWorkflowStarterWithEquivalenceChecker(SystemConfig systemConfiguration) throws FileSystemException
	{
		WorkflowStarter workflowStarter = createWorkflowStarter(systemConfiguration);
		// The factory is created whatever the setting, but it is handed to the starter only when
		// equivalence checking is enabled in the configuration.
		DatasetEquivalenceCheckerFactory datasetEquivalenceCheckerFactory = new DatasetEquivalenceCheckerFactoryImpl(systemConfiguration.getStorageProvider());
		if (systemConfiguration.isEquivalenceCheckingOn())
		{
			workflowStarter.setDatasetEquivalenceCheckerFactory(datasetEquivalenceCheckerFactory);
		}
		return workflowStarter;
	}
	
	public static void stop()
	{
		run = false;
	}

	public static boolean isRunning()
	{
		return run;
	}

	public static WorkflowManager getWorkflowManager()
	{
		return workflowManager;
	}

	static void setWorkflowManager(WorkflowManager workflowManager)
	{
		Main.workflowManager = workflowManager;
	}

	// Creates the Grizzly server serving the REST resources under the API version root
	private static HttpServer startServer(String restScheme, String restHostname, int restPort, WorkflowManager manager, WorkflowStarter workflowStarter) throws IOException
	{
		System.out.println("Starting grizzly...");
		// Resource classes are found by scanning this package. The two anonymous providers below
		// make the given manager and starter instances injectable with @Context, keyed by their
		// runtime classes.
		ResourceConfig rc = new PackagesResourceConfig("ch.torrivo.bee.workflowmanager.rest");
		rc.getSingletons().add(new SingletonTypeInjectableProvider<Context, WorkflowManager>(manager.getClass(), manager) 
		{
		});
		rc.getSingletons().add(new SingletonTypeInjectableProvider<Context, WorkflowStarter>(workflowStarter.getClass(), workflowStarter)
		{
		});
		return GrizzlyServerFactory.createHttpServer(UriBuilder.fromPath(REST_API_VERSION).scheme(restScheme).host(restHostname).port(restPort).build(), rc);
	}

	private static void stopServices()
	{
		// The server stops first, so no new requests are served by the time the manager is
		// stopped.
		server.stop();
		workflowManager.stop();
	}

}
