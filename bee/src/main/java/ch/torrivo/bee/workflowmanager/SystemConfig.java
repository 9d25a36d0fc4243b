/*
 * Holds the process-wide system settings. One eagerly created instance loads a properties file
 * through Apache Commons Configuration, checks and normalises each key it knows, and serves the
 * results through typed getters. Loading runs validateProperties, which fills in defaults and
 * replaces raw strings in the configuration with parsed objects: enums, numbers, File, FileObject,
 * and checker and resolver instances. It also builds the storage provider and RMS handler, and
 * collects the problems into one list so a single ConfigurationException reports them together.
 * The getters read that rewritten configuration or fields set during validation, so they are
 * meaningful only after loadConfig has returned without an exception.
 */
package ch.torrivo.bee.workflowmanager;

import ch.torrivo.bee.config.RMSType;
import ch.torrivo.bee.config.StorageType;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.queues.rms.DRMAAHandler;
import ch.torrivo.bee.workflowmanager.queues.rms.LSFHandler;
import ch.torrivo.bee.workflowmanager.queues.rms.LocalExecutor;
import ch.torrivo.bee.workflowmanager.queues.rms.RMSHandler;
import ch.torrivo.bee.workflowmanager.queues.rms.SGEHandler;
import ch.torrivo.bee.workflowmanager.storage.OpenbisStorageProvider;
import ch.torrivo.bee.workflowmanager.storage.SimpleFileBased;
import ch.torrivo.bee.workflowmanager.storage.StorageProvider;
import ch.torrivo.bee.workflowmanager.storage.cache.CacheSizeChecker;
import ch.torrivo.bee.workflowmanager.storage.cache.HighwatermarkCacheSizeChecker;
import ch.torrivo.bee.workflowmanager.workflow.substitution.VariableResolverImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

public class SystemConfig
{

    private static final Logger applicationLogger = LoggerCreator.getLogger(LoggerFunction.APPLICATION, SystemConfig.class);

    /**
     * Keys looked up in the properties file. During validation several of them have their string
     * value replaced in the configuration by a typed object, which the matching getter later casts
     * back.
     */
    private static final String STORAGE_TYPE = "storage.type";

    private static final String STORAGE_DROPBOX_DIR = "storage.dropbox.dir";

    private static final String STORAGE_STORE_DIR = "storage.store.dir";

    private static final String STORAGE_CLUSTER_CACHE_DIR = "storage.clustercache.dir";

    private static final String STORAGE_CLUSTER_CACHE_EXPIRE = "storage.clustercache.expire";

    private static final String STORAGE_CLUSTER_CACHE_PURGE_DELAY = "storage.clustercache.purge.delay";

    private static final String STORAGE_CLUSTER_CACHE_SIZE_CHECKER = "storage.clustercache.size.checker";

    private static final String STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK = "storage.clustercache.size.highwatermark";

    private static final String STORAGE_CLUSTER_CACHE_SIZE_MAX = "storage.clustercache.size.max";

    private static final String STORAGE_CLUSTER_CACHE_EVICTION = "storage.clustercache.eviction";

    private static final String STORAGE_CLUSTER_CACHE_EVICTION_SIZE = "storage.clustercache.eviction.size";

    private static final String STORAGE_DATASET_TARGET_PATH = "storage.dataset.target_path";

    private static final String STORAGE_DATASET_SIZE_PROPERTY = "storage.dataset.size_property";

    private static final String STORAGE_HDF5_EXTENSIONS = "storage.hdf5.extensions";

    private static final String STORAGE_DIRH5_EXECUTABLE = "storage.dirh5.executable";

    private static final String STORAGE_OPENBIS_USERNAME = "storage.openbis.username";

    private static final String STORAGE_OPENBIS_PASSWORD = "storage.openbis.password";

    private static final String STORAGE_OPENBIS_URL = "storage.openbis.url";

    private static final String LOCAL_SCRATCH_DIR = "local.scratch.dir";

    private static final String CLUSTER_SCRATCH_DIR = "cluster.scratch.dir";

    private static final String CLUSTER_RMS = "cluster.rms";

    private static final String CLUSTER_RMS_TYPE = "cluster.rms.type";

    private static final String CLUSTER_RMS_QUEUEMAPPING = "cluster.rms.queuemapping";

    private static final String CLUSTER_RMS_NATIVE_SPECIFICATIONS = "cluster.rms.native_specifications";

    private static final String CLUSTER_RMS_ALLOWED_NUMBER_OF_CONCURRENT_PROCESSES = "cluster.rms.allowed_number_of_processes";

    private static final String CLUSTER_RMS_DEFAULT_RUNTIME = "cluster.rms.runtime.default";

    private static final String CLUSTER_RMS_DEFAULT_MEMORY = "cluster.rms.memory.default";

    private static final String CLUSTER_RMS_PARALLEL_ENVIRONMENT = "cluster.rms.parallel_environment";

    private static final String CLUSTER_RMS_SGE_MEMORY_KEY = "cluster.rms.memory_parameter";

    private static final String CLUSTER_RMS_INIT_CMD = "cluster.rms.init_cmd";

    private static final String CLUSTER_SSH_USER = "cluster.rms.user";

    private static final String CLUSTER_HOST = "cluster.rms.host";

    private static final String EXTRAS_DIR = "extras.dir";

    private static final String SYSTEM_PROCESSINGQUEUE_SIZE = "system.processingqueue.size";

    private static final String SYSTEM_STAGINGQUEUE_SIZE = "system.stagingqueue.size";

    private static final String SYSTEM_SUBMISSIONQUEUE_SIZE = "system.submissionqueue.size";

    private static final String SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT = "system.concurrentworkflowrun.limit";

    private static final String SYSTEM_REST_SCHEME = "system.rest.scheme";

    private static final String SYSTEM_REST_HOSTNAME = "system.rest.hostname";

    private static final String SYSTEM_REST_PORT = "system.rest.port";

    private static final String SYSTEM_AUTH = "system.auth";

    private static final String EMAIL_NOTIFIER_USER = "email.notifier.user";

    private static final String EMAIL_NOTIFIER_HOST = "email.notifier.host";

    private static final String EMAIL_NOTIFIER_SUBJECT_PREFIX = "email.notifier.subjectprefix";

    private static final String SYSTEM_RSYNC_EXECUTABLE = "system.rsync.executable";

    private static final String WORKFLOW_EQ_CHECK = "workflow.eqcheck";

    private static final String WORKFLOW_VARIABLE_RESOLVER = "workflow.variable.resolver";

    /**
     * Used when storage.type is absent or empty, so a file without that key selects the OPENBIS
     * storage type and must then also pass the OPENBIS-only checks further down.
     */
    private static final StorageType DEFAULT_STORAGE_TYPE = StorageType.OPENBIS;

    // Mock provider for test puruposes
    private static final String DEFAULT_MOCK_STORAGE_PROVIDER = "ch.torrivo.bee.workflowmanager.storage.MockStorageProvider";

    /**
     * Default for storage.hdf5.extensions when the key is missing or empty; buildHDF5Pattern then
     * reads it back as a one-element list.
     */
    public static final String DEFAULT_STORAGE_HDF5_EXTENSIONS = ".h5";

    /**
     * Stored in place of a missing expire value, so getStorageClusterCacheExpireInMinutes returns
     * -1 rather than reading an absent key.
     */
    public static final long DEFAULT_STORAGE_CLUSTER_CACHE_EXPIRE = -1;

    public static final long DEFAULT_STORAGE_CLUSTER_CACHE_PURGE_DELAY = -1;

    public static final long DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK = 0L;

    public static final long DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_MAX = -1L;

    /**
     * Stored when the eviction size key is missing; in that case the size is also treated as an
     * absolute number, not a percentage.
     */
    public static final long DEFAULT_STORAGE_CLUSTER_CACHE_EVICTION_SIZE = 0L;

    /**
     * Class name used when no cache size checker is configured; it is loaded by reflection like
     * any configured name, so the class needs an accessible no-argument constructor.
     */
    private static final String DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_CHECKER =
            "ch.torrivo.bee.workflowmanager.storage.cache.NullCacheSizeChecker";

    /**
     * Default eviction policy class name; validateProperties only stores this string and does not
     * load the class.
     */
    private static final String DEFAULT_STORAGE_CLUSTER_CACHE_EVICTION =
            "ch.torrivo.bee.workflowmanager.storage.cache.ModuleStateEvictionPolicy";

    // Mock provider for test puruposes
    private static final String DEFAULT_MOCK_RMS_HANDLER = "ch.torrivo.bee.workflowmanager.queues.rms.MockRMSHandler";

    /**
     * Returned by getRMSMemoryRequestParameter when cluster.rms.memory_parameter is not set.
     */
    private static final String CLUSTER_RMS_SGE_DEFAULT_MEMORY_KEY = "mem_free";

    private static final String DEFAULT_SYSTEM_REST_SCHEME = "http";

    private static final String DEFAULT_SYSTEM_AUTH = "NONE";

    private static final String DEFAULT_SYSTEM_REST_HOSTNAME = "0.0.0.0";

    private static final int DEFAULT_SYSTEM_REST_PORT = 9999;

    /**
     * Fallback class for workflow.variable.resolver; since its name does not end in
     * VariableResolverImpl it is created by reflection and does not depend on the extras
     * directory.
     */
    private static final String DEFAULT_WORKFLOW_VARIABLE_RESOLVER = "ch.torrivo.bee.config.workflow.substitution.VariableResolverNull";

    private static final String DEFAULT_EMAIL_NOTIFIER_SUBJECT_PREFIX = "BeeWM Notification:";

    //paths
    private static final String DEFAULT_CONFIG_FILE = "etc/system.config";

    /**
     * Created when the class is initialised; the constructor only logs, so configuration stays
     * null until loadConfig runs, and any getter that reads configuration before then throws a
     * NullPointerException.
     */
    private static final SystemConfig INSTANCE = new SystemConfig();

    /**
     * Replaced on every loadConfig call. It holds the file's raw strings at first and, after
     * validation, typed objects under several keys; the getters depend on that rewritten form.
     */
    private PropertiesConfiguration configuration;

    // RMS parameters that are set after validation of cluster RMS config parameters
    private int defaultMemory;

    /**
     * Parsed from cluster.rms.runtime.default only when the RMS type is DRMAA or LSF; for other
     * types it keeps its previous value, 0 on a fresh instance, as does defaultMemory.
     */
    private int defaultRuntime;

    /**
     * True when the eviction size was written with a trailing percent sign, as in "20%"; the
     * stored number is then 20 either way, and this flag is what tells the two forms apart.
     */
    private boolean isClusterCacheEvictionSizePercent;

    /**
     * Built by instantiateStorageProvider from the parsed storage type; not assigned when the type
     * failed to parse or construction threw.
     */
    private StorageProvider storageProvider;

    /**
     * Built by createRMSHandler from the parsed RMS type and handed this SystemConfig.
     */
    private RMSHandler rmsHandler;

    /**
     * Compiled from the configured HDF5 extensions during validation; getStorageHdf5Extensions
     * returns this same Pattern object.
     */
    private Pattern hdf5Pattern;

    /**
     * Private, so getInstance is the only way to reach the configuration.
     */
    private SystemConfig()
    {
        applicationLogger.debug("SystemConfig instance successfully constructed.");
    }

    /**
     * Gives code in the same package or subclasses direct access to the rewritten configuration,
     * including the typed objects stored during validation.
     */
    protected PropertiesConfiguration getConfiguration()
    {
        return configuration;
    }

    /**
     * Always the same object, so callers share one configuration and a reload affects them all.
     */
    public static SystemConfig getInstance()
    {
        return INSTANCE;
    }

    /**
     * Uses the relative path etc/system.config; loading then works as in loadConfig(String).
     */
    public void loadConfig() throws ConfigurationException
    {
        // Load default configuration file
        loadConfig(DEFAULT_CONFIG_FILE);
    }

    /**
     * The configuration field is replaced before validation, so even when validation fails the
     * new, partly normalised configuration stays in place and the getters read from it.
     */
    public void loadConfig(String configFile) throws ConfigurationException
    {
        applicationLogger.info("About to read and load properties in configuration file '{}'", configFile);
        // PropertiesConfiguration loads the file in its constructor, so a missing or unreadable
        // file surfaces here as a ConfigurationException before any validation.
        configuration = new PropertiesConfiguration(configFile);

        // validateProperties both checks and rewrites the configuration, and builds the storage
        // provider and RMS handler as side effects.
        List<String> validationMessages = validateProperties();

        // Problems are collected first, so one exception lists each invalid key rather than only
        // the first.
        if (validationMessages.size() > 0)
        {
            applicationLogger
                    .error("Error while validating the content of the configuration file '{}'. Following errors have been found: {}",
                            configFile, validationMessages.toString());
            throw new ConfigurationException("Error while validating the content of the configuration file '" + configFile
                    + "'. Following errors have been found: " + validationMessages.toString());
        }

        applicationLogger.info("System configuration file '{}' successfully loaded and validated.", configFile);

    }

    /**
     * Walks the keys in a fixed order, filling defaults, parsing values and storing the parsed
     * objects back under the same key, and returns a message for each missing or invalid value.
     * The order matters: storage type before the provider, size max and highwatermark before the
     * size checker, RMS type before the handler, and extras dir before the variable resolver. An
     * empty list means the configuration is complete.
     */
    private List<String> validateProperties()
    {
        List<String> validationMessages = new ArrayList<String>();

        // StorageProvider Parameters Checking ---------------------------------------------------------------------------------------------
        // Storage Type
        if (configuration.getString(STORAGE_TYPE) == null || configuration.getString(STORAGE_TYPE).isEmpty())
        {
            // The enum itself, not its name, is stored, so getStorageType can cast the property
            // directly.
            configuration.setProperty(STORAGE_TYPE, DEFAULT_STORAGE_TYPE);
        }
        else
        {
            try
            {
                // Case-insensitive: "filesystem" becomes StorageType.FILESYSTEM. On an unknown
                // name the raw string stays in place, which the instanceof check in
                // instantiateStorageProvider detects, so no provider is built.
                configuration.setProperty(STORAGE_TYPE, StorageType.valueOf(configuration.getString(STORAGE_TYPE).toUpperCase()));
            }
            catch (IllegalArgumentException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_TYPE
                        + ": the specified value is not allowed");
                validationMessages.add(STORAGE_TYPE + ": the specified value is not allowed");
            }
        }
        // Runs right after the type is parsed because the provider choice depends on the enum
        // stored just above.
        instantiateStorageProvider(validationMessages);

        // HDF5 extensions
        if (configuration.getString(STORAGE_HDF5_EXTENSIONS) == null || configuration.getString(STORAGE_HDF5_EXTENSIONS).isEmpty())
        {
            // Makes sure getStringArray in buildHDF5Pattern gets at least one extension.
            configuration.setProperty(STORAGE_HDF5_EXTENSIONS, DEFAULT_STORAGE_HDF5_EXTENSIONS);
        }
        buildHDF5Pattern();

        // dirh5 executable
        if (configuration.getString(STORAGE_DIRH5_EXECUTABLE) == null
                || configuration.getString(STORAGE_DIRH5_EXECUTABLE).isEmpty())
        {
            // Only a warning: a missing path does not block loading, and getStorageDirh5Executable
            // then returns null.
            applicationLogger
                    .warn("Config doesn't contain the path of the HDF5 Container list command, if you work with HDF5 containers you should provide this path");
        }

        // Cluster Cache Directory
        if (configuration.getString(STORAGE_CLUSTER_CACHE_DIR) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_DIR).isEmpty())
        {
            // Only presence is checked; the path is resolved later, on each call to
            // getStorageClusterCacheDir.
            applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_DIR
                    + ": it can not be empty");
            validationMessages.add(STORAGE_CLUSTER_CACHE_DIR + ": it can not be empty");
        }

        // Cluster Cache Expiration
        if (configuration.getString(STORAGE_CLUSTER_CACHE_EXPIRE) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_EXPIRE).isEmpty())
        {
            // The getString and isEmpty checks treat a missing key and an empty value alike; both
            // get the default.
            configuration.setProperty(STORAGE_CLUSTER_CACHE_EXPIRE, DEFAULT_STORAGE_CLUSTER_CACHE_EXPIRE);
        }
        else
        {
            try
            {
                // Replaces the text with an Integer, so "30" is stored as 30; a value such as
                // "abc" makes getInt throw ConversionException, handled below.
                configuration.setProperty(STORAGE_CLUSTER_CACHE_EXPIRE, configuration.getInt(STORAGE_CLUSTER_CACHE_EXPIRE));
            }
            catch (ConversionException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_EXPIRE
                        + ": it is not a number");
                validationMessages.add(STORAGE_CLUSTER_CACHE_EXPIRE + ": it must be a number");
            }
        }

        // Cluster Cache Purge Delay
        if (configuration.getString(STORAGE_CLUSTER_CACHE_PURGE_DELAY) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_PURGE_DELAY).isEmpty())
        {
            configuration.setProperty(STORAGE_CLUSTER_CACHE_PURGE_DELAY, DEFAULT_STORAGE_CLUSTER_CACHE_PURGE_DELAY);
        }
        else
        {
            try
            {
                // Stored as a Long, so "600" becomes 600L.
                configuration.setProperty(STORAGE_CLUSTER_CACHE_PURGE_DELAY, configuration.getLong(STORAGE_CLUSTER_CACHE_PURGE_DELAY));
            }
            catch (ConversionException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_PURGE_DELAY
                        + ": it is not a number");
                validationMessages.add(STORAGE_CLUSTER_CACHE_PURGE_DELAY + ": it must be a number");
            }
        }

        // Cluster Cache Size High Watermark
        if (configuration.getProperty(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK).isEmpty())
        {
            // A missing highwatermark gets the default. This block and the maximum block must stay
            // before the size checker step, which builds the highwatermark checker from both
            // numbers.
            configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK, DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK);
        }
        else
        {
            try
            {
                configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK,
                        configuration.getLong(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK));
            }
            catch (ConversionException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK
                        + ": it is not a number");
                validationMessages.add(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK + ": it must be a number");
            }
        }

        // Cluster Cache Size Max
        if (configuration.getProperty(STORAGE_CLUSTER_CACHE_SIZE_MAX) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_SIZE_MAX).isEmpty())
        {
            configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_MAX, DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_MAX);
        }
        else
        {
            try
            {
                configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_MAX, configuration.getLong(STORAGE_CLUSTER_CACHE_SIZE_MAX));
            }
            catch (ConversionException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_SIZE_MAX
                        + ": it is not a number");
                validationMessages.add(STORAGE_CLUSTER_CACHE_SIZE_MAX + ": it must be a number");
            }
        }

        // Cluster Cache Size Checker
        String cacheSizeCheckerClassName;
        if (configuration.getProperty(STORAGE_CLUSTER_CACHE_SIZE_CHECKER) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_SIZE_CHECKER).isEmpty())
        {
            cacheSizeCheckerClassName = DEFAULT_STORAGE_CLUSTER_CACHE_SIZE_CHECKER;
        }
        else
        {
            cacheSizeCheckerClassName = configuration.getString(STORAGE_CLUSTER_CACHE_SIZE_CHECKER);
        }
        // Any class name ending in HighwatermarkCacheSizeChecker, with or without a package, takes
        // this branch and gets the built-in checker; other names are loaded by reflection.
        if (cacheSizeCheckerClassName.endsWith("HighwatermarkCacheSizeChecker"))
        {
            // Reads the sizes through the getters, so it relies on the max and highwatermark
            // blocks above having stored numbers; for example, max 1000 and highwatermark 800 are
            // passed in that order.
            configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_CHECKER, new HighwatermarkCacheSizeChecker(
                    getStorageClusterCacheSizeMax(), getStorageClusterCacheSizeHighwatermark()));
        }
        else
        {
            try
            {
                // `asSubclass` throws `ClassCastException` if the class does not implement
                // `CacheSizeChecker`; it is reported as the other failures below.
                Class<? extends CacheSizeChecker> cacheSizeCheckerClass =
                        Class.forName(cacheSizeCheckerClassName).asSubclass(CacheSizeChecker.class);
                // The instance, not the class name, is stored, so
                // getStorageClusterCacheSizeChecker can cast the property.
                configuration.setProperty(STORAGE_CLUSTER_CACHE_SIZE_CHECKER, cacheSizeCheckerClass.newInstance());
            }
            catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e)
            {
                applicationLogger
                        .debug("Error with the system configuration property: "
                                + STORAGE_CLUSTER_CACHE_SIZE_CHECKER
                                + ": the specified storage cluster cache size checker class could not be instantiated",
                                e);
                validationMessages
                        .add(STORAGE_CLUSTER_CACHE_SIZE_CHECKER
                                + ": the specified storage cluster cache size checker class could not be instantiated");
            }
        }

        // Cluster Cache Eviction Policy Classname
        if (configuration.getProperty(STORAGE_CLUSTER_CACHE_EVICTION) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION).isEmpty())
        {
            // Only the class name is kept; nothing here loads or checks the eviction policy class.
            configuration.setProperty(STORAGE_CLUSTER_CACHE_EVICTION, DEFAULT_STORAGE_CLUSTER_CACHE_EVICTION);
        }
        else
        {
            configuration.setProperty(STORAGE_CLUSTER_CACHE_EVICTION, configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION));
        }

        // Cluster Cache Eviction Size
        if (configuration.getProperty(STORAGE_CLUSTER_CACHE_EVICTION_SIZE) == null
                || configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION_SIZE).isEmpty())
        {
            // With no eviction size the default is absolute, so the percent flag is cleared
            // explicitly; an earlier load on this same instance could have left it set.
            configuration.setProperty(STORAGE_CLUSTER_CACHE_EVICTION_SIZE, DEFAULT_STORAGE_CLUSTER_CACHE_EVICTION_SIZE);
            isClusterCacheEvictionSizePercent = false;
        }
        else
        {
            try
            {
                // Support for percentage sizes
                String clusterCacheEvictionSize;
                // Two forms are accepted: "25%" is stripped to "25", stored as 25 and flagged as a
                // percentage; "1048576" is stored as 1048576 with the flag cleared.
                if (configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION_SIZE).endsWith("%"))
                {
                    clusterCacheEvictionSize =
                            configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION_SIZE).replace("%", "").trim();
                    isClusterCacheEvictionSizePercent = true;
                }
                else
                {
                    clusterCacheEvictionSize = configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION_SIZE);
                    isClusterCacheEvictionSizePercent = false;
                }
                // Long.parseLong rejects fractions and leftover characters, so "2.5%" or "10MB"
                // end up in the NumberFormatException branch.
                configuration.setProperty(STORAGE_CLUSTER_CACHE_EVICTION_SIZE, Long.parseLong(clusterCacheEvictionSize));
            }
            catch (NumberFormatException e)
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_CLUSTER_CACHE_EVICTION_SIZE
                        + ": it is not a number");
                validationMessages.add(STORAGE_CLUSTER_CACHE_EVICTION_SIZE + ": it must be a number");
            }
        }

        // If storage type is OPENBIS
        if (StorageType.OPENBIS.name().equalsIgnoreCase(configuration.getProperty(STORAGE_TYPE).toString()))
        {
            // Dropbox Directory
            if (configuration.getProperty(STORAGE_DROPBOX_DIR) == null
                    || configuration.getString(STORAGE_DROPBOX_DIR).isEmpty())
            {
                // This block runs only when the stored storage type reads as OPENBIS, including
                // when that type was filled in as the default. It requires the dropbox directory,
                // the dataset size property, the username, the password and the URL, and each
                // missing one adds its own message.
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_DROPBOX_DIR
                        + ": it can not be empty");
                validationMessages.add(STORAGE_DROPBOX_DIR + ": it can not be empty");
            }

            // Dataset Size Property
            if (configuration.getProperty(STORAGE_DATASET_SIZE_PROPERTY) == null
                    || configuration.getString(STORAGE_DATASET_SIZE_PROPERTY).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_DATASET_SIZE_PROPERTY
                        + ": it can not be empty");
                validationMessages.add(STORAGE_DATASET_SIZE_PROPERTY + ": it can not be empty");
            }

            // Username
            if (configuration.getProperty(STORAGE_OPENBIS_USERNAME) == null
                    || configuration.getString(STORAGE_OPENBIS_USERNAME).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_OPENBIS_USERNAME
                        + ": it can not be empty");
                validationMessages.add(STORAGE_OPENBIS_USERNAME + ": it can not be empty");
            }

            // Password
            if (configuration.getProperty(STORAGE_OPENBIS_PASSWORD) == null
                    || configuration.getString(STORAGE_OPENBIS_PASSWORD).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_OPENBIS_PASSWORD
                        + ": it can not be empty");
                validationMessages.add(STORAGE_OPENBIS_PASSWORD + ": it can not be empty");
            }

            // URL
            if (configuration.getProperty(STORAGE_OPENBIS_URL) == null
                    || configuration.getString(STORAGE_OPENBIS_URL).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + STORAGE_OPENBIS_URL
                        + ": it can not be empty");
                validationMessages.add(STORAGE_OPENBIS_URL + ": it can not be empty");
            }
        }
        // End StorageProvider Parameters Checking -----------------------------------------------------------------------------------------

        // RMS Parameters Checking ---------------------------------------------------------------------------------------------------------
        // RMS Type
        if (configuration.getProperty(CLUSTER_RMS_TYPE) != null
                && !configuration.getString(CLUSTER_RMS_TYPE).isEmpty())
        {
            // RMS type is mandatory here, unlike storage type, which has a default.
            try
            {
                // Stored as the enum, so "lsf" becomes RMSType.LSF; later checks can then compare
                // with == and getRMSType can cast.
                configuration.setProperty(CLUSTER_RMS_TYPE,
                        RMSType.valueOf(configuration.getString(CLUSTER_RMS_TYPE).toUpperCase()));
            }
            catch (IllegalArgumentException e)
            {
                // Clearing the key makes getRMSType return null, so the DRMAA/LSF and LSF/SGE
                // checks and the handler creation below are all skipped for an unknown name.
                configuration.setProperty(CLUSTER_RMS_TYPE, null);
                applicationLogger.debug("Invalid system configuration property: " + CLUSTER_RMS_TYPE
                        + ": the specified value is not allowed");
                validationMessages.add(CLUSTER_RMS_TYPE + ": the specified value is not allowed");
            }
        }
        else
        {
            // The message lists each allowed RMSType value, so the file can be corrected in one
            // step.
            applicationLogger.debug("Invalid system configuration property: " + CLUSTER_RMS_TYPE
                    + ": must be one of the following: " + Arrays.asList(RMSType.values()));
            validationMessages.add(CLUSTER_RMS_TYPE + ": must be one of the followings" + Arrays.asList(RMSType.values()));
        }

        // DRMAA and LSF need a queue mapping plus a default memory and runtime; for the other
        // types these keys are not checked and the two fields are not assigned.
        if (getRMSType() != null && (getRMSType() == RMSType.DRMAA || getRMSType() == RMSType.LSF))
        {
            // Queue Mapping
            if (configuration.getProperty(CLUSTER_RMS_QUEUEMAPPING) == null
                    || configuration.getString(CLUSTER_RMS_QUEUEMAPPING).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + CLUSTER_RMS_QUEUEMAPPING
                        + ": must be set");
                validationMessages.add(CLUSTER_RMS_QUEUEMAPPING + ": must be set");

            }
            // Default Memory
            if (configuration.getProperty(CLUSTER_RMS_DEFAULT_MEMORY) == null
                    || configuration.getString(CLUSTER_RMS_DEFAULT_MEMORY).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + CLUSTER_RMS_DEFAULT_MEMORY
                        + ": must be set");
                validationMessages.add(CLUSTER_RMS_DEFAULT_MEMORY + ": must be set");

            }
            else
            {
                try
                {
                    // Kept in a field rather than written back to the configuration;
                    // getRMSDefaultMemory returns it.
                    defaultMemory = configuration.getInt(CLUSTER_RMS_DEFAULT_MEMORY);
                }
                catch (ConversionException e)
                {
                    validationMessages.add(CLUSTER_RMS_DEFAULT_MEMORY + ": it must be a number");
                }
            }
            // Default Runtime
            if (configuration.getProperty(CLUSTER_RMS_DEFAULT_RUNTIME) == null
                    || configuration.getString(CLUSTER_RMS_DEFAULT_RUNTIME).isEmpty())
            {
                applicationLogger.debug("Invalid system configuration property: " + CLUSTER_RMS_DEFAULT_RUNTIME
                        + ": must be set");
                validationMessages.add(CLUSTER_RMS_DEFAULT_RUNTIME + ": must be set");

            }
            else
            {
                try
                {
                    defaultRuntime = configuration.getInt(CLUSTER_RMS_DEFAULT_RUNTIME);
                }
                catch (ConversionException e)
                {
                    validationMessages.add(CLUSTER_RMS_DEFAULT_RUNTIME + ": it must be a number");
                }
            }
        }

        // LSF and SGE need an SSH user and a submission host; for DRMAA, LOCAL and MOCK these two
        // keys are not checked.
        if (configuration.getProperty(CLUSTER_RMS_TYPE) != null
                && (configuration.getProperty(CLUSTER_RMS_TYPE) == RMSType.LSF || configuration.getProperty(CLUSTER_RMS_TYPE) == RMSType.SGE)
                && (configuration.getProperty(CLUSTER_SSH_USER) == null || configuration.getString(CLUSTER_SSH_USER).isEmpty()))
        {
            applicationLogger.debug("Invalid system configuration property: " + CLUSTER_SSH_USER + ": it cannot be empty");
            validationMessages.add(CLUSTER_SSH_USER + ": it cannot be empty");
        }
        if (configuration.getProperty(CLUSTER_RMS_TYPE) != null
                && (configuration.getProperty(CLUSTER_RMS_TYPE) == RMSType.LSF || configuration.getProperty(CLUSTER_RMS_TYPE) == RMSType.SGE)
                && (configuration.getProperty(CLUSTER_HOST) == null || configuration.getString(CLUSTER_HOST).isEmpty()))
        {
            applicationLogger.debug("Invalid system configuration property: " + CLUSTER_HOST + ": it cannot be empty");
            validationMessages.add(CLUSTER_HOST + ": it cannot be empty");
        }
        // instanceof is false both when the key was missing and when parsing failed, so a handler
        // is only built from a successfully parsed type.
        if (configuration.getProperty(CLUSTER_RMS_TYPE) instanceof RMSType)
        {
            createRMSHandler(validationMessages);
        }

        // End RMS Parameters Checking -----------------------------------------------------------------------------------------------------

        // Queue sizes
        if (configuration.getProperty(SYSTEM_PROCESSINGQUEUE_SIZE) == null
                || configuration.getString(SYSTEM_PROCESSINGQUEUE_SIZE).isEmpty())
        {
            // Queue sizes and the workflow limit are only checked for presence here; the number is
            // parsed when the matching getter calls getInt.
            applicationLogger.debug("Invalid system configuration property: " + SYSTEM_PROCESSINGQUEUE_SIZE
                    + ": it cannot be empty");
            validationMessages.add(SYSTEM_PROCESSINGQUEUE_SIZE + ": it can not be empty");
        }
        if (configuration.getProperty(SYSTEM_STAGINGQUEUE_SIZE) == null
                || configuration.getString(SYSTEM_STAGINGQUEUE_SIZE).isEmpty())
        {
            applicationLogger.debug("Invalid system configuration property: " + SYSTEM_STAGINGQUEUE_SIZE
                    + ": it cannot be empty");
            validationMessages.add(SYSTEM_STAGINGQUEUE_SIZE + ": it can not be empty");
        }
        if (configuration.getProperty(SYSTEM_SUBMISSIONQUEUE_SIZE) == null
                || configuration.getString(SYSTEM_SUBMISSIONQUEUE_SIZE).isEmpty())
        {
            applicationLogger.debug("Invalid system configuration property: " + SYSTEM_SUBMISSIONQUEUE_SIZE
                    + ": it cannot be empty");
            validationMessages.add(SYSTEM_SUBMISSIONQUEUE_SIZE + ": it can not be empty");
        }

        // Number of concurrently running workflows
        if (configuration.getProperty(SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT) == null
                || configuration.getString(SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT).isEmpty())
        {
            applicationLogger.debug("Invalid system configuration property: " + SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT
                    + ": it cannot be empty");
            validationMessages.add(SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT + ": it can not be empty");
        }

        // The REST scheme, hostname and port fall back to defaults, so they never add a validation
        // message.
        if (configuration.getString(SYSTEM_REST_SCHEME) == null || configuration.getString(SYSTEM_REST_SCHEME).isEmpty())
        {
            configuration.setProperty(SYSTEM_REST_SCHEME, DEFAULT_SYSTEM_REST_SCHEME);
        }
        if (configuration.getString(SYSTEM_REST_HOSTNAME) == null || configuration.getString(SYSTEM_REST_HOSTNAME).isEmpty())
        {
            configuration.setProperty(SYSTEM_REST_HOSTNAME, DEFAULT_SYSTEM_REST_HOSTNAME);
        }
        if (configuration.getString(SYSTEM_REST_PORT) == null || configuration.getString(SYSTEM_REST_PORT).isEmpty())
        {
            configuration.setProperty(SYSTEM_REST_PORT, DEFAULT_SYSTEM_REST_PORT);
        }

        // rsync executable
        if (configuration.getProperty(SYSTEM_RSYNC_EXECUTABLE) != null
                && !configuration.getString(SYSTEM_RSYNC_EXECUTABLE).isEmpty())
        {
            // Stored as a File built from the path string; whether that file exists is not
            // checked.
            configuration.setProperty(SYSTEM_RSYNC_EXECUTABLE, new File(configuration.getString(SYSTEM_RSYNC_EXECUTABLE)));
        }
        else
        {
            applicationLogger.debug("Invalid system configuration property: " + SYSTEM_RSYNC_EXECUTABLE
                    + ": it cannot be empty");
            validationMessages.add(SYSTEM_RSYNC_EXECUTABLE + ": it can not be empty");
        }

        // Only an absent key triggers this; an empty value is kept as it is.
        if (configuration.getProperty(LOCAL_SCRATCH_DIR) == null)
        {
            String tempDir = null;
            try
            {

                // Creates a new directory in the platform temp location on every load that has no
                // configured path, named with the given prefix plus a generated suffix.
                tempDir = Files.createTempDirectory("localScratch").toFile().getAbsolutePath();
                applicationLogger.debug("local.scratch.dir was not set, temp directory created: " + tempDir);

            }
            catch (IOException e)
            {
                applicationLogger.warn("Couldn't creat temporarly dirctory for local scratch:", e);
                validationMessages.add("Couldn't creat temporarly dirctory for local scratch:");
            }
            // Runs after the try, so on failure tempDir is still null and that null is what gets
            // stored.
            configuration.setProperty(LOCAL_SCRATCH_DIR, tempDir);
        }

        // Must run before `createVariableResolver`, which only builds the default implementation
        // once `EXTRAS_DIR` has become a `FileObject`.
        setExtrasDir(validationMessages);

        // Adds its own message only for reflective loading failures; when VariableResolverImpl is
        // skipped because the extras dir did not resolve, the only message is the one setExtrasDir
        // added.
        createVariableResolver(validationMessages);
        // If not set, use default workflow email subject prefix
        if (configuration.getProperty(EMAIL_NOTIFIER_SUBJECT_PREFIX) == null
                || configuration.getString(EMAIL_NOTIFIER_SUBJECT_PREFIX).isEmpty())
        {
            configuration.setProperty(EMAIL_NOTIFIER_SUBJECT_PREFIX, DEFAULT_EMAIL_NOTIFIER_SUBJECT_PREFIX);
        }
        // Empty here means each check passed and the typed values are in place.
        return validationMessages;
    }

    /**
     * A missing, unresolvable or non-existent directory each adds a message and leaves the raw
     * string in the configuration; a non-null string there would fail the FileObject cast in
     * getExtrasDir.
     */
    void setExtrasDir(List<String> validationMessages)
    {
        // Extras Dir
        if (configuration.getProperty(EXTRAS_DIR) == null
                || configuration.getString(EXTRAS_DIR).isEmpty())
        {
            applicationLogger.debug("Invalid system configuration property: " + EXTRAS_DIR
                    + ": it can not be empty");
            validationMessages.add(EXTRAS_DIR + ": it can not be empty");
        }
        else
        {
            try
            {
                // Resolution and the existence check are separate steps: a path that resolves but
                // points at nothing reaches the else branch, not the catch.
                FileObject extrasDir = FileUtils.resolveDirectory(configuration.getString(EXTRAS_DIR), false);
                if (extrasDir.exists())
                {
                    // The FileObject replaces the path string, and createVariableResolver tests
                    // for exactly this type with instanceof.
                    configuration.setProperty(EXTRAS_DIR, extrasDir);
                }
                else
                {
                    applicationLogger
                            .debug("Error with the system configuration property: "
                                    + EXTRAS_DIR
                                    + ": the specified extras directory does not exist");
                    validationMessages
                            .add(EXTRAS_DIR + ": the specified extras directory does not exist");
                }
            }
            catch (FileSystemException e)
            {
                applicationLogger
                        .debug("Error with the system configuration property: "
                                + EXTRAS_DIR
                                + ": the specified extras directory could not be resolved",
                                e);
                validationMessages
                        .add(EXTRAS_DIR + ": the specified extras directory could not be resolved");
            }
        }

    }

    /**
     * Picks the class name from the key or the default, then either builds VariableResolverImpl
     * from the extras directory path or loads any other class by reflection. The instance is
     * stored under the same key for getWorkflowVariableResolver.
     */
    void createVariableResolver(List<String> validationMessages)
    {
        // Workflow Variable Resolver
        String variableResolverClassName;
        if (configuration.getProperty(WORKFLOW_VARIABLE_RESOLVER) == null
                || configuration.getString(WORKFLOW_VARIABLE_RESOLVER).isEmpty())
        {
            variableResolverClassName = DEFAULT_WORKFLOW_VARIABLE_RESOLVER;
        }
        else
        {
            variableResolverClassName = configuration.getString(WORKFLOW_VARIABLE_RESOLVER);
        }
        try
        {
            // Matched by suffix, so a name such as "x.VariableResolverImpl" also selects the
            // built-in implementation.
            if (variableResolverClassName.endsWith("VariableResolverImpl"))
            {
                // When the extras dir is not a FileObject nothing is stored here; the message for
                // that case comes from setExtrasDir.
                if (configuration.getProperty(EXTRAS_DIR) instanceof FileObject)
                {
                    // Only instantiate the variable resolver if the extras dir could be resolved
                    configuration.setProperty(WORKFLOW_VARIABLE_RESOLVER, new VariableResolverImpl(getExtrasDir().getName().getPath()));
                }
            }
            else
            {
                // The loaded class needs an accessible no-argument constructor for newInstance,
                // and asSubclass checks that it implements VariableResolver.
                Class<? extends VariableResolver> variableResolverClass =
                        Class.forName(variableResolverClassName).asSubclass(VariableResolver.class);
                configuration.setProperty(WORKFLOW_VARIABLE_RESOLVER, variableResolverClass.newInstance());
            }
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
        {
            applicationLogger
                    .debug("Error with the system configuration property: "
                            + WORKFLOW_VARIABLE_RESOLVER
                            + ": the specified variable resolver class could not be instantiated",
                            e);
            validationMessages
                    .add(WORKFLOW_VARIABLE_RESOLVER
                            + ": the specified variable resolver class could not be instantiated");
        }
    }

    // RMSHandler initialisation
    /**
     * Get the corresponding RMSHandler with respect to the configuration property CLUSTER_RMS_TYPE value
     * @param validationMessages
     */
    void createRMSHandler(List<String> validationMessages)
    {
        try
        {
            // The cast relies on validateProperties calling this method only after its instanceof
            // RMSType check.
            switch ((RMSType) configuration.getProperty(CLUSTER_RMS_TYPE))
            {
                case LSF:
                    // Each handler receives this SystemConfig, so the RMS values validated
                    // earlier, such as default memory and runtime, are already set when it is
                    // constructed.
                    rmsHandler = new LSFHandler(this);
                    break;
                case DRMAA:
                    rmsHandler = new DRMAAHandler(this);
                    break;
                case LOCAL:
                    rmsHandler = new LocalExecutor(this);
                    break;
                case SGE:
                    rmsHandler = new SGEHandler(this);
                    break;
                case MOCK:
                    // The mock handler is loaded by its class name
                    rmsHandler = (RMSHandler) Class.forName(DEFAULT_MOCK_RMS_HANDLER)
                            .getConstructor(SystemConfig.class).newInstance(this);
                    break;
            }
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException | ClusterException e)
        {
            // Any constructor or reflection failure ends here, including a ClusterException thrown
            // by a handler constructor, and this call assigns no handler.
            applicationLogger
                    .debug("Error with the system configuration property: "
                            + CLUSTER_RMS_TYPE
                            + ": the mock RMS handler class could not be instantiated", e);
            validationMessages.add(CLUSTER_RMS_TYPE
                    + ": the  RMS handler class could not be instantiated");
        }
        // If no RMS Handler could be matched, this is an issue
        if (rmsHandler == null)
        {
            // On a fresh instance a failed construction also reaches this check, so it reports a
            // second message alongside the one from the catch.
            applicationLogger
                    .debug("Error with the system configuration property: "
                            + CLUSTER_RMS_TYPE
                            + ": the corresponding RMS handler class could not be instantiated");
            validationMessages.add(CLUSTER_RMS_TYPE
                    + ": the corresponding RMS handler class could not be instantiated");
        }
    }

    /**
     * Get the appropriate storage provider implementation with respect to the configuration property STORAGE_TYPE value
     * @param validationMessages
     */
    private void instantiateStorageProvider(List<String> validationMessages)
    {
        // Skipped entirely when the storage type did not parse, since the raw string is not a
        // StorageType; the parse step has already added a message.
        if (configuration.getProperty(STORAGE_TYPE) instanceof StorageType)
        {
            switch ((StorageType) configuration.getProperty(STORAGE_TYPE))
            {
                case FILESYSTEM:
                    try
                    {
                        // The FILESYSTEM provider is rooted at storage.store.dir; that key has no
                        // presence check of its own, so this call is the first place its value is
                        // used.
                        storageProvider = new SimpleFileBased(FileUtils.resolveDirectory(getStorageStoreDir(), true));
                    }
                    catch (FileSystemException e)
                    {
                        applicationLogger
                                .debug("Error with the system configuration property: "
                                        + STORAGE_TYPE
                                        + ": the file system storage provider class could not be instantiated",
                                        e);
                        validationMessages
                                .add(STORAGE_TYPE
                                        + ": the file system storage provider class could not be instantiated");
                    }
                    break;
                case MOCK:
                    try
                    {
                        // Loaded by name, so the mock class is linked only when MOCK is selected;
                        // it needs an accessible no-argument constructor.
                        storageProvider =
                                (StorageProvider) Class.forName(DEFAULT_MOCK_STORAGE_PROVIDER).newInstance();
                    }
                    catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
                    {
                        applicationLogger
                                .debug("Error with the system configuration property: "
                                        + STORAGE_TYPE
                                        + ": the default mock storage provider class could not be instantiated",
                                        e);
                        validationMessages
                                .add(STORAGE_TYPE
                                        + ": the default mock storage provider class could not be instantiated");
                    }
                    break;
                case OPENBIS:
                    try
                    {
                        // The constructor takes no arguments; the OPENBIS keys are validated later
                        // in validateProperties, after this object already exists.
                        storageProvider = new OpenbisStorageProvider();
                    }
                    catch (IllegalArgumentException | IOException e)
                    {
                        applicationLogger
                                .debug("Error with the system configuration property: "
                                        + STORAGE_TYPE
                                        + ": the OpenBIS storage provider class could not be instantiated",
                                        e);
                        validationMessages
                                .add(STORAGE_TYPE
                                        + ": the OpenBIS storage provider class could not be instantiated");
                    }
                    break;
                // Any other StorageType value leaves the provider unassigned, which the null check
                // below reports.
                default:
            }
            // If no StorageProvider could be matched, this is an issue
            if (storageProvider == null)
            {
                applicationLogger
                        .debug("Error with the system configuration property: "
                                + STORAGE_TYPE
                                + ": the corresponding storage provider could not be instantiated");
                validationMessages
                        .add(STORAGE_TYPE
                                + ": the corresponding storage provider could not be instantiated");
            }
        }

    }

    /**
     * Joins a fixed \.h5$ alternative with one quoted alternative per configured extension. With
     * ".h5,.hdf5" the result is \.h5$|\Q.h5\E$|\Q.hdf5\E$, so names ending in .h5 or .hdf5 match,
     * and each $ anchors at the end of the input.
     */
    private void buildHDF5Pattern()
    {
        // getStringArray splits the value on the configuration's list delimiter, a comma by
        // default, so each part becomes a separate extension.
        String[] extensions = configuration.getStringArray(STORAGE_HDF5_EXTENSIONS);
        // each extension matches literally at the end of a path segment
        String regex = "\\.h5$";
        for (String ext : extensions)
        {
            // Pattern.quote makes characters such as the dot literal, so ".h5" does not match
            // "xh5".
            regex += "|" + Pattern.quote(ext) + "$";
        }
        hdf5Pattern = Pattern.compile(regex);
    }

    public StorageType getStorageType()
    {
        // Returns the enum stored during validation; a raw string left by a failed parse would
        // make this cast throw ClassCastException, and that case only arises when loading also
        // threw.
        return (StorageType) configuration.getProperty(STORAGE_TYPE);
    }

    public StorageProvider getStorageProvider()
    {
        return storageProvider;
    }

    public Pattern getStorageHdf5Extensions()
    {
        return hdf5Pattern;
    }

    public String getStorageDirh5Executable()
    {
        return configuration.getString(STORAGE_DIRH5_EXECUTABLE);
    }

    public FileObject getStorageClusterCacheDir() throws FileSystemException
    {
        // Resolved on every call rather than cached, so it can throw FileSystemException after
        // loading has succeeded.
        return FileUtils.resolvePath(configuration.getString(STORAGE_CLUSTER_CACHE_DIR));
    }

    public int getStorageClusterCacheExpireInMinutes()
    {
        // Reads the Integer stored during validation, or -1 when the key was missing.
        return configuration.getInt(STORAGE_CLUSTER_CACHE_EXPIRE);
    }

    public long getStorageClusterCachePurgeDelay()
    {
        // Returns -1 when the key was missing; a configured value was stored as a Long during
        // validation.
        return configuration.getInt(STORAGE_CLUSTER_CACHE_PURGE_DELAY);
    }

    public CacheSizeChecker getStorageClusterCacheSizeChecker()
    {
        // Returns the instance created during validation, either the built-in highwatermark
        // checker or a reflectively loaded class.
        return (CacheSizeChecker) configuration.getProperty(STORAGE_CLUSTER_CACHE_SIZE_CHECKER);
    }

    public long getStorageClusterCacheSizeHighwatermark()
    {
        return configuration.getLong(STORAGE_CLUSTER_CACHE_SIZE_HIGHWATERMARK);
    }

    public long getStorageClusterCacheSizeMax()
    {
        return configuration.getLong(STORAGE_CLUSTER_CACHE_SIZE_MAX);
    }

    public String getStorageClusterCacheEvictionClassname()
    {
        // Returns the class name only, never an instance.
        return configuration.getString(STORAGE_CLUSTER_CACHE_EVICTION);
    }

    public boolean isClusterCacheEvictionSizePercent()
    {
        return isClusterCacheEvictionSizePercent;
    }

    public long getStorageClusterCacheEvictionSize()
    {
        // Returns the number with any percent sign removed; pair it with
        // isClusterCacheEvictionSizePercent to know whether 25 means 25 percent or an absolute 25.
        return configuration.getLong(STORAGE_CLUSTER_CACHE_EVICTION_SIZE);
    }

    public String getStorageDatasetTargetPath()
    {
        return configuration.getString(STORAGE_DATASET_TARGET_PATH);
    }

    public String getStorageDatasetSizeProperty()
    {
        return configuration.getString(STORAGE_DATASET_SIZE_PROPERTY);
    }

    public String getStorageDropboxDir()
    {
        return configuration.getString(STORAGE_DROPBOX_DIR);
    }

    public String getOpenbisUsername()
    {
        return configuration.getString(STORAGE_OPENBIS_USERNAME);
    }

    public String getOpenbisPassword()
    {
        return configuration.getString(STORAGE_OPENBIS_PASSWORD);
    }

    public String getOpenbisUrl()
    {
        return configuration.getString(STORAGE_OPENBIS_URL);
    }

    public String getStorageStoreDir()
    {
        return configuration.getString(STORAGE_STORE_DIR);
    }

    public String getLocalScratchDir()
    {
        // Either the configured path or the temporary directory created during validation when the
        // key was absent.
        return configuration.getString(LOCAL_SCRATCH_DIR);
    }

    public String getClusterScratchDir()
    {
        return configuration.getString(CLUSTER_SCRATCH_DIR);
    }

    public Properties getRMSQueueMapping()
    {
        // Commons Configuration's getProperties reads each value of this key as a key=value pair
        // and returns them as Properties; for example, the value "short=q1" gives the entry short
        // with value q1.
        return configuration.getProperties(CLUSTER_RMS_QUEUEMAPPING);
    }

    public RMSType getRMSType()
    {
        // Null when the RMS type was missing or unknown; otherwise the enum stored during
        // validation.
        return (RMSType) configuration.getProperty(CLUSTER_RMS_TYPE);
    }

    public String getRMSNativeSpecifications()
    {
        return configuration.getString(CLUSTER_RMS_NATIVE_SPECIFICATIONS);
    }

    public int getRMSAllowedNumberOfConcurrentProcesses()
    {
        return configuration.getInt(CLUSTER_RMS_ALLOWED_NUMBER_OF_CONCURRENT_PROCESSES);
    }

    public int getRMSDefaultMemory()
    {
        // Assigned only for DRMAA and LSF; for other types see the defaultRuntime field note.
        return defaultMemory;
    }

    public int getRMSDefaultRuntime()
    {
        return defaultRuntime;
    }

    public String getRMSParallelEnvironment()
    {
        return configuration.getString(CLUSTER_RMS_PARALLEL_ENVIRONMENT);
    }

    public String getRMSMemoryRequestParameter()
    {
        // Falls back to mem_free when the key is absent.
        return configuration.getString(CLUSTER_RMS_SGE_MEMORY_KEY, CLUSTER_RMS_SGE_DEFAULT_MEMORY_KEY);
    }

    public String getRMSInitCmd()
    {
        return configuration.getString(CLUSTER_RMS_INIT_CMD);
    }

    public String getSSHUser()
    {
        return configuration.getString(CLUSTER_SSH_USER);
    }

    public String getSubmissionHost()
    {
        return configuration.getString(CLUSTER_HOST);
    }

    public RMSHandler getRmsHandler()
    {
        return rmsHandler;
    }

    public int getNumberOfProcessingthreads()
    {
        return configuration.getInt(SYSTEM_PROCESSINGQUEUE_SIZE);
    }

    public int getNumberOfStagingthreads()
    {
        return configuration.getInt(SYSTEM_STAGINGQUEUE_SIZE);
    }

    public int getNumberOfSubmissionthreads()
    {
        return configuration.getInt(SYSTEM_SUBMISSIONQUEUE_SIZE);
    }

    public int getNumberOfConcurrentWorkflows()
    {
        return configuration.getInt(SYSTEM_CONCURRENT_WORKFLOW_RUN_LIMIT);
    }

    public String getSystemRestScheme()
    {
        return configuration.getString(SYSTEM_REST_SCHEME);
    }

    public String getSystemRestHostname()
    {
        return configuration.getString(SYSTEM_REST_HOSTNAME);
    }

    public int getSystemRestPort()
    {
        // Present after validation because a missing port is replaced by the default 9999.
        return configuration.getInt(SYSTEM_REST_PORT);
    }

    /**
     * Space-separated list of the REST authentication methods (OPENBIS, NONE).
     */
    public String getSystemAuth()
    {
        // Falls back to NONE when the key is absent; unlike the REST settings, this default is
        // applied at read time and not written into the configuration.
        return configuration.getString(SYSTEM_AUTH, DEFAULT_SYSTEM_AUTH);
    }

    public File getSystemRsyncExecutable()
    {
        // Cast of the File stored during validation; null when the key was absent.
        return (File) configuration.getProperty(SYSTEM_RSYNC_EXECUTABLE);
    }

    public FileObject getExtrasDir()
    {
        // A FileObject only after setExtrasDir succeeded; otherwise the property still holds the
        // raw text or nothing.
        return (FileObject) configuration.getProperty(EXTRAS_DIR);
    }

    public VariableResolver getWorkflowVariableResolver()
    {
        return (VariableResolver) configuration.getProperty(WORKFLOW_VARIABLE_RESOLVER);
    }

    public String getEmailNotifierUser()
    {
        return configuration.getString(EMAIL_NOTIFIER_USER);
    }

    public String getEmailNotifierHost()
    {
        return configuration.getString(EMAIL_NOTIFIER_HOST);
    }

    public String getEmailSubjectPrefix()
    {
        return configuration.getString(EMAIL_NOTIFIER_SUBJECT_PREFIX);
    }

    public String getWorkflowFilePattern()
    {
        // Fixed regex, not read from the file: with Pattern.matches, "run.xml" matches and
        // "run.xml.bak" does not.
        return ".*\\.xml";
    }

    public boolean isEquivalenceCheckingOn()
    {
        // containsKey comes first because getBoolean on a missing key throws
        // NoSuchElementException in Commons Configuration; an absent key therefore means off.
        return configuration.containsKey(WORKFLOW_EQ_CHECK) && configuration.getBoolean(WORKFLOW_EQ_CHECK);
    }

}
