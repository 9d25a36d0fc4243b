/*
 * Keeps a folder of datasets copied from their source paths, and tracks each one by ID in an
 * in-memory map that holds its size and the URL of its copy, together with a running total in kB.
 * A call to cache goes through tryCache. An already cached dataset is delivered at once, and a
 * dataset that another thread is already copying joins that thread's waiting list. Otherwise the
 * caller frees space through the eviction policy while holding maintenanceLock, copies the files,
 * registers the entry and delivers every dataset on its waiting list. Hidden marker files written
 * after each copy record the size, so the constructor can rebuild the map from them, and an
 * optional scheduled task purges copies not modified within the expiration time under the same
 * maintenanceLock.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.util.errorrecovery.ExponentialBackOff;
import ch.torrivo.bee.util.errorrecovery.SimpleRetryable;
import ch.torrivo.bee.workflowmanager.WorkflowManager;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetState;
import ch.torrivo.bee.workflowmanager.dataset.MetadataExtractor;
import ch.torrivo.bee.workflowmanager.dataset.StoragePropertiesExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.slf4j.Logger;

/**
 * Utility class for handling the dataset cache. This class copies datasets into the dataset cache
 * directory, evicts and purges cached datasets while preventing from concurrent cache eviction conflicts.
 * 
 */
public class ClusterDatasetCache implements CacheHandler
{
    
    /**
     * Multiplier turning the configured expiration in minutes into the millisecond age compared
     * against last modification times during purging.
     */
    private static final long ONE_MINUTE_IN_MILLISECONDS = 60000L;
    
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            ClusterDatasetCache.class);
    
    /**
     * Name of the subfolder of the given root that holds the cached datasets and their marker
     * files.
     */
    private static final String CACHE_FOLDER = "BeeDatasetCache";
    
    /**
     * Suffix of the hidden marker '.<id>_IS_CACHED' written next to each cached dataset;
     * refreshCache finds markers by this suffix.
     */
    private static final String CACHED_DATASET_MARKER = "_IS_CACHED";
    
    /**
     * Name of the metadata properties file written inside a copied dataset.
     */
    private static final String DATASET_PROPERTIES_FILE_NAME = "bee_storage_provider.properties";
    
    /**
     * The maximum number of ms that this cache waits without attempting to cache a new
     * dataset before checking if there are enough resources holded by datasets in the cache
     * that it can attempt to cache the new dataset. A signal about resource availability
     * is normally sent by another module using this cache when they freed some resources.
     */
    private static final long MAX_WAIT_TIME_FOR_NOTIFICATION = 900000;
    
    /**
     * Marker key for the dataset size in kB, which createCacheEntry parses back as a long.
     */
    private static final String DATASET_SIZE_KEY = "dataset.size";
    
    /**
     * Marker key holding the caching time as Date text.
     */
    private static final String CACHED_KEY = "cached";
    
    /**
     * Suffix for HDF5 container copies; getDatasetFileObject tries the plain ID first and then the
     * ID plus this suffix.
     */
    private final String defaultHdf5Extension;
    
    /**
     * Age limit used by purge; deliverDataset touches a copy each time it is handed out, so reuse
     * restarts this age.
     */
    private final long datasetExpirationMillis;
    
    /**
     * The BeeDatasetCache folder under the root; every dataset ID and marker name resolves
     * relative to it.
     */
    private final FileObject cacheDir;
    
    /**
     * Held while ensureNecessarySpace waits on the monitor; wait releases only the monitor, so
     * lookups go on while purge or a second space-making caller blocks here.
     */
    private final Lock maintenanceLock;
    
    /**
     * Supplies the running and pending workflows that are handed to the eviction policy.
     */
    private final WorkflowManager workflowManager;
    
    /**
     * Stays null when purging is disabled; stop checks for this.
     */
    private ScheduledExecutorService purgeService;
    
    private CacheSizeChecker cacheSizeChecker;
    
    private EvictionPolicy evictionPolicy;
    
    /**
     * Produces the properties written as the storage properties file of a copy.
     */
    private MetadataExtractor metadataExtractor;
    
    /**
     * The keys of this map are dataset Ids. This structure should be used in
     * synchronized blocks.
     */
    private Map<String, DatasetCacheEntry> cachedEntries;
    
    /**
     * The keys of this map are dataset Ids. This structure should be used in
     * synchronized blocks.
     */
    private Map<String, List<Dataset>> waitingDatasets;
    
    /**
     * Caches the currently used space on this cache, in kB. This structure
     * should be used in synchronized blocks.
     */
    private long currentSize;
    
    /**
     * One cached dataset: its ID, the URL string of its copy and its size in the same kB unit as
     * currentSize; the eviction policy receives these through the map.
     */
    static class DatasetCacheEntry
    {
        final String id;
        
        final long size;
        
        final String path;
        
        /**
         * Only the ID and path are checked; a zero or negative size is accepted and added to
         * currentSize as given.
         */
        DatasetCacheEntry(String id, String path, long size) throws IllegalArgumentException
        {
            if (id == null || id.isEmpty() || path == null || path.isEmpty())
            {
                throw new IllegalArgumentException(
                        "Both the ID and the path of the dataset cache entry must be non-null and non-empty. Please, check following values: "
                                + "ID = '" + id + "', path = '" + path + "'.");
            } else
            {
                this.id = id;
                this.path = path;
                this.size = size;
            }
        }
        
        String getId()
        {
            return id;
        }
        
        String getPath()
        {
            return path;
        }
        
        long getSize()
        {
            return size;
        }
    }
    
    /**
     * All fields are set before the file system is touched, because refreshCache fills
     * cachedEntries and currentSize; the purge task is scheduled last, once the folder exists and
     * has been loaded.
     */
    public ClusterDatasetCache(FileObject cacheRootDir, WorkflowManager workflowManager,
            CacheSizeChecker cacheSizeChecker, EvictionPolicy evictionPolicy, long purgeDelayInMinutes,
            long datasetExpirationInMinutes, String defaultHdf5Extension) throws IOException,
            IllegalArgumentException
    {
        this.workflowManager = workflowManager;
        this.cacheSizeChecker = cacheSizeChecker;
        this.evictionPolicy = evictionPolicy;
        // For example 1440 minutes (24 hours) give 86400000 ms; a large count can overflow the long
        // product.
        this.datasetExpirationMillis = datasetExpirationInMinutes * ONE_MINUTE_IN_MILLISECONDS;
        this.defaultHdf5Extension = defaultHdf5Extension;
        this.currentSize = 0;
        this.metadataExtractor = new StoragePropertiesExtractor();
        this.maintenanceLock = new ReentrantLock();
        this.waitingDatasets = new HashMap<String, List<Dataset>>();
        this.cachedEntries = new HashMap<String, DatasetCacheEntry>();
        
        // A root that does not exist passes this check and is handled by createFolder below; an
        // existing root that is a plain file throws IllegalArgumentException.
        if (cacheRootDir.exists() && !cacheRootDir.getType().equals(FileType.FOLDER))
        {
            operationLogger.error("The provided cache root directory (" + cacheRootDir
                    + ") is not a folder.");
            throw new IllegalArgumentException("The provided cache root directory (" + cacheRootDir
                    + ") is not a folder.");
        }
        
        cacheDir = cacheRootDir.resolveFile(CACHE_FOLDER);
        if (cacheDir.exists())
        {
            // the directory already exists
            if (cacheDir.getType().equals(FileType.FOLDER))
            {
                // we need to refresh its internal state
                refreshCache();
            } else
            {
                operationLogger.error("The cache directory (" + cacheDir + ") is not a folder.");
                throw new IllegalArgumentException("The cache directory (" + cacheDir
                        + ") is not a folder.");
            }
        } else
        {
            // the directory should be created
            cacheDir.createFolder();
        }
        operationLogger.debug("Cache directory: " + cacheDir.getURL());
        
        initDatasetPurgingService(purgeDelayInMinutes);
    }
    
    private void initDatasetPurgingService(long purgeDelayInMinutes)
    {
        // if the specified purge delay is negative, the purging is disabled
        if (purgeDelayInMinutes > -1)
        {
            // The single thread runs purge calls one after another; the first run starts one full
            // delay after scheduling, and each later run starts a delay after the previous one
            // ends.
            purgeService = Executors.newSingleThreadScheduledExecutor();
            Runnable purgeTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // an exception escaping here would cancel all further runs
                        try
                        {
                            purge();
                        } catch (RuntimeException e)
                        {
                            operationLogger.error("The scheduled cluster cache purge has failed; it runs again after the delay.", e);
                        }
                    }
                };
            // This only catches scheduling failures; the task above catches those of purge().
            try
            {
                purgeService.scheduleWithFixedDelay(purgeTask, purgeDelayInMinutes,
                        purgeDelayInMinutes, TimeUnit.MINUTES);
            } catch (Exception e)
            {
                operationLogger
                        .error("The scheduled cluster cache purge task has encountered an error. This task will stop executing.",
                                e);
            }
        }
    }
    
    @Override
    public FileObject getCacheDir()
    {
        return cacheDir;
    }
    
    @Override
    public long getCurrentSize()
    {
        // Sum of entry sizes in kB, kept by addCacheEntry and removeCacheEntry; the size checker
        // reads it to work out the allowed free space.
        return currentSize;
    }
    
    /**
     * Rebuilds the map and running total from markers left by earlier runs. A marker whose copy is
     * missing, or whose size cannot be read, is deleted so later refreshes skip it, while any
     * dataset files stay on disk.
     */
    private void refreshCache() throws FileSystemException
    {
        operationLogger.debug("Refreshing cache.");
        // The pattern is a dot, then anything, then the marker suffix at the end, for example
        // '.ds42_IS_CACHED'.
        for (FileObject markerFileObject : FileUtils.getFilesFromDirectoryMatchingRegex("\\..*"
                + CACHED_DATASET_MARKER + "$", cacheDir, true))
        {
            // The ID is the marker name ".<id>_IS_CACHED" without its leading dot and suffix.
            String markerName = markerFileObject.getName().getBaseName();
            // For '.ds42_IS_CACHED' the length is 15 and the suffix is 10, so substring(1, 5)
            // gives 'ds42'.
            String datasetId = markerName.substring(1, markerName.length() - CACHED_DATASET_MARKER.length());
            // The size comes from the marker's properties, not from measuring the files.
            Properties dsProperties = FileUtils.readPropertiesFile(markerFileObject);
            
            DatasetCacheEntry datasetCacheEntry;
            try
            {
                FileObject datasetFileObject = getDatasetFileObject(datasetId);
                datasetCacheEntry = createCacheEntry(datasetId, datasetFileObject, dsProperties);
            } catch (ClusterException e)
            {
                operationLogger
                        .warn("No directory for dataset {} found. This dataset could not be added to the cache.",
                                datasetId);
                // Deleting the marker stops the next refresh from trying this ID again.
                markerFileObject.delete();
                continue;
            } catch (Exception e)
            {
                operationLogger
                        .warn("Error while creating a cache entry for dataset {}. This dataset could not be added to the cache. "
                                + "Manual intervention is needed to delete possible corrupted dataset in cache.",
                                datasetId, e);
                markerFileObject.delete();
                continue;
            }
            
            // Each valid marker adds its recorded size, so after refresh currentSize is the sum
            // over all valid markers.
            addCacheEntry(datasetCacheEntry);
            operationLogger.debug("Dataset {} has been added to cache.", datasetId);
        }
    }
    
    /**
     * Long.parseLong throws NumberFormatException when the size key is missing or not a number;
     * the generic catch in refreshCache handles it.
     */
    private DatasetCacheEntry createCacheEntry(String datasetId, FileObject datasetFileObject,
            Properties dsProperties) throws FileSystemException, Exception
    {
        return new DatasetCacheEntry(datasetId, datasetFileObject.getURL().toString(),
                Long.parseLong(dsProperties.getProperty(DATASET_SIZE_KEY)));
    }
    
    /**
     * Looks first for a path named by the ID, then for one named by the ID plus the HDF5
     * extension; refresh makes the file system layer look again, so a copy made or removed since
     * is seen. ClusterException lets callers tell a missing copy apart from an access failure.
     */
    private FileObject getDatasetFileObject(String datasetId) throws ClusterException,
            FileSystemException
    {
        FileObject datasetDir = cacheDir.resolveFile(datasetId);
        datasetDir.refresh();
        if (!datasetDir.exists())
        {
            datasetDir = cacheDir.resolveFile(datasetId + defaultHdf5Extension);
            datasetDir.refresh();
            if (!datasetDir.exists())
            {
                operationLogger.error("The dataset ID " + datasetId
                        + " could not be located in the cache directory.");
                throw new ClusterException("The dataset ID " + datasetId
                        + " could not be located in the cache directory.");
            }
        }
        return datasetDir;
    }
    
    /**
     * Synchronized so that the map and the running total always change together.
     */
    private synchronized void addCacheEntry(DatasetCacheEntry cacheEntry)
    {
        cachedEntries.put(cacheEntry.getId(), cacheEntry);
        currentSize += cacheEntry.getSize();
    }
    
    /**
     * Subtracts the removed entry's size, which keeps currentSize equal to the sum over the map.
     */
    private synchronized void removeCacheEntry(String datasetId)
    {
        DatasetCacheEntry cacheEntry = cachedEntries.remove(datasetId);
        currentSize -= cacheEntry.getSize();
    }
    
    @Override
    public synchronized boolean isCached(String datasetId)
    {
        return cachedEntries.containsKey(datasetId);
    }
    
    @Override
    public synchronized String getDatasetPath(String datasetId)
    {
        if (isCached(datasetId))
        {
            // The check and the lookup hold the lock, so no eviction comes between them.
            return cachedEntries.get(datasetId).getPath();
        }
        return null;
    }
    
    /**
     * Points the dataset at the path of its cache entry and marks staging done. Touching the copy
     * resets its last modification time, so purge measures age from the last delivery.
     */
    private void deliverDataset(Dataset dataset)
    {
        dataset.setPath(cachedEntries.get(dataset.getId()).getPath());
        dataset.setState(DatasetState.STAGING_DONE);
        
        // update last modification time on the cached dataset
        try
        {
            // A failed touch is only logged; the dataset is still delivered, but purge may expire
            // the copy sooner.
            if (!FileUtils.touch(FileUtils.resolvePath(dataset.getPath())))
            {
                operationLogger
                        .warn("The timestamp of the cached dataset {} with path {} failed to be updated to the current time.",
                                dataset.getId(), dataset.getPath());
            }
        } catch (FileSystemException e)
        {
            operationLogger.warn("The timestamp of the cached dataset {} with path {} failed to be updated to the current time.",
                    dataset.getId(), dataset.getPath(), e);
        }
    }
    
    /**
     * Marks the dataset as running. When tryCache reports failure, sets every dataset waiting on
     * the same ID to STAGING_ERROR and drops the list, so a later call for that ID starts afresh.
     */
    @Override
    public void cache(final Dataset dataset)
    {
        dataset.setState(DatasetState.STAGING_RUNNING);
        
        if (!tryCache(dataset))
        {
            operationLogger.error("{}: The dataset failed to be cached.", dataset
                    .getLoggingContext());
            
            // Holding the monitor keeps other threads from joining the list while it is failed and
            // removed.
            synchronized (this)
            {
                for (Dataset ds : waitingDatasets.get(dataset.getId()))
                {
                    ds.setState(DatasetState.STAGING_ERROR);
                }
                waitingDatasets.remove(dataset.getId());
            }
        }
    }
    
    /**
     * Returns true when the dataset is delivered now or has joined another thread's copy; a joined
     * dataset is later delivered, or failed through cache, by the thread that copies.
     */
    private boolean tryCache(final Dataset dataset)
    {
        // step 1: check if the dataset was already staged to cache
        if (isCached(dataset.getId()))
        {
            deliverDataset(dataset);
            return true;
        }
        
        // step 2: check if the dataset is already being cached in another thread, if so, wait for it
        synchronized (this)
        {
            // double check to avoid creating a new list for every "cache" call
            if (isCached(dataset.getId()))
            {
                deliverDataset(dataset);
                return true;
            }
            
            // Another thread owns the copy; joining its list hands delivery of this dataset to
            // that thread, which walks the list once copying ends.
            if (waitingDatasets.containsKey(dataset.getId()))
            {
                waitingDatasets.get(dataset.getId()).add(dataset);
                return true;
            }
            
            // first one to cache the dataset
            List<Dataset> datasetList = new ArrayList<Dataset>();
            datasetList.add(dataset);
            // Registering the list makes this thread the copier, and any later caller for the same
            // ID waits in this list.
            waitingDatasets.put(dataset.getId(), datasetList);
        }
        
        // step 3: if necessary, evict datasets and space in dataset cache to allow for the new dataset
        maintenanceLock.lock();
        try
        {
            // Can wait on the monitor up to 15 minutes at a time while holding maintenanceLock, so
            // purge and other space-making callers block meanwhile.
            ensureNecessarySpace(dataset);
        } catch (ClusterException e)
        {
            operationLogger
                    .error("{}: Error while ensuring that there is enough space. This dataset could not be added to the cache.",
                            dataset.getId(), e);
            // The list stays in waitingDatasets, and cache then fails every dataset in it.
            return false;
        } finally
        {
            maintenanceLock.unlock();
        }
        
        // The copy runs without the monitor or maintenanceLock, so other IDs can be looked up,
        // cached or purged meanwhile.
        try
        {
            // copyFilesToCache runs inside ExponentialBackOff.execute, and an exception that
            // escapes it fails the whole dataset.
            new ExponentialBackOff(operationLogger).execute(new SimpleRetryable()
                {
                    @Override
                    public void execute() throws Exception
                    {
                        copyFilesToCache(dataset);
                    }
                });
        } catch (Exception e)
        {
            operationLogger.error("{}: Failed to copy dataset into the cache", dataset
                    .getLoggingContext(), e);
            return false;
        }
        
        synchronized (this)
        {
            try
            {
                // The path is the URL of whichever copy getDatasetFileObject finds, folder or HDF5
                // file, and the size is the dataset's declared size, which currentSize then
                // includes.
                addCacheEntry(new DatasetCacheEntry(dataset.getId(), getDatasetFileObject(
                        dataset.getId()).getURL().toString(), dataset.getSize()));
            } catch (Exception e)
            {
                operationLogger
                        .warn("{}: Error while creating a cache entry. This dataset could not be added to the cache.",
                                dataset.getLoggingContext(), e);
                return false;
            }
            
            // at this point the dataset is already in the cache directory
            for (Dataset ds : waitingDatasets.get(dataset.getId()))
            {
                // The monitor is held from addCacheEntry through the removal, so a caller arriving
                // now sees the entry and delivers itself, and none can join this list after the
                // walk.
                deliverDataset(ds);
            }
            waitingDatasets.remove(dataset.getId());
        }
        
        try
        {
            // The marker is written after delivery; if writing fails, the dataset stays cached for
            // this run, but refreshCache will not find it after a restart.
            createCachedMarkerFile(dataset);
        } catch (Exception e)
        {
            operationLogger.warn("{}: Cannot create marker file. Manual intervention is needed.",
                    dataset.getLoggingContext(), e);
        }
        
        operationLogger.info("{}: The dataset has been added to the cache.", dataset
                .getLoggingContext());
        return true;
    }
    
    /**
     * Writes '.<id>_IS_CACHED' in the cache folder with the size and caching time; refreshCache
     * reads the size back.
     */
    private void createCachedMarkerFile(Dataset dataset) throws Exception
    {
        FileObject markerFile =
                cacheDir.resolveFile("." + dataset.getId() + CACHED_DATASET_MARKER);
        Properties dsProperties = new Properties();
        
        dsProperties.put(DATASET_SIZE_KEY, dataset.getSize() + "");
        dsProperties.put(CACHED_KEY, new Date().toString());
        
        FileUtils.writePropertiesFile(markerFile, dsProperties, "Bee dataset cach entry");
    }
    
    /**
     * An HDF5 container is copied into a temporary folder and then moved to '<id><extension>'. Any
     * other source goes into a folder named by the plain ID, the first name that
     * getDatasetFileObject tries, along with the storage properties file.
     */
    private void copyFilesToCache(Dataset dataset) throws FileSystemException, IOException
    {
        
        if (FileUtils.isHDF5Container(FileUtils.resolvePath(dataset.getPath())))
        {
            FileObject datasetDir =
                    cacheDir.resolveFile(dataset.getId() + defaultHdf5Extension);
            operationLogger.debug("{}: About to copy the dataset into the cache.", dataset
                    .getLoggingContext());
            
            // first rsync into a temp folder and then in the hdf5 container
            // (we don't want the existence of hdf5 container check to be triggered by the rsync process)
            FileObject rsyncDest = cacheDir.resolveFile((int) (Math.random() * 1000000) + "");
            // The temporary folder's name is a random integer from 0 to 999999; for example 0.4321
            // gives 432100.
            rsyncDest.createFolder();
            FileUtils.rsyncCopy(FileUtils.resolvePath(dataset.getPath()), rsyncDest, false);
            
            FileUtils.writePropertiesFile(rsyncDest.resolveFile(DATASET_PROPERTIES_FILE_NAME),
                    metadataExtractor.getMetadata(dataset), null);
            // The container is found in the temporary folder by the source's base name, for
            // example a source '/data/run.h5' gives '<temp>/run.h5', and is moved to its final
            // name.
            FileUtils.patchedVFSMoveTo(rsyncDest.resolveFile(FileUtils.resolvePath(
                    dataset.getPath()).getName().getBaseName()), datasetDir);
            // Removes the temporary folder and anything still in it after the move.
            FileUtils.deleteAll(rsyncDest);
        } else
        {
            FileObject destinationDir = cacheDir.resolveFile(dataset.getId());
            destinationDir.createFolder();
            operationLogger.debug("{}: About to copy the dataset into the cache.", dataset
                    .getLoggingContext());
            FileUtils.rsyncCopy(FileUtils.resolvePath(dataset.getPath()), destinationDir, true);
            FileUtils.writePropertiesFile(
                    destinationDir.resolveFile(DATASET_PROPERTIES_FILE_NAME), metadataExtractor
                            .getMetadata(dataset), null);
        }
    }
    
    /**
     * Runs with both maintenanceLock and the monitor held. On a shortfall it asks the eviction
     * policy for IDs. An empty choice makes it wait on the monitor, which frees the monitor for
     * other threads, until notified or 15 minutes pass, then it works out both values again.
     * Evictions follow in the policy's order, and the first failure aborts with ClusterException.
     */
    private synchronized void ensureNecessarySpace(Dataset dataset) throws ClusterException
    {
        long requiredFreeSpace = getRequiredFreeSpace(dataset);
        
        if (requiredFreeSpace > 0)
        {
            List<String> toEvictDatasetIds =
                    evictionPolicy.select(cachedEntries, workflowManager.getRunningWorkflows(),
                            workflowManager.getPendingWorkflows(), requiredFreeSpace, currentSize);
            // Loops only while the policy returns nothing and space is still short; a shortfall
            // that drops to 0 also ends it.
            while (toEvictDatasetIds.size() <= 0 && requiredFreeSpace > 0)
            {
                // it would mean that whole cache is in use for delivery purposes
                try
                {
                    operationLogger
                            .info("{}: Dataset cache full and no datasets to evict; the dataset can not be cached at the moment. Waiting for some module to let resources free.",
                                    dataset.getLoggingContext());
                    this.wait(MAX_WAIT_TIME_FOR_NOTIFICATION);
                } catch (InterruptedException e)
                {
                    operationLogger
                            .warn("{}: Wainting interrupted; the dataset is not cached.",
                                    dataset.getLoggingContext(), e);
                    // Restoring the interrupt flag lets the calling thread still see the
                    // interruption after the ClusterException.
                    Thread.currentThread().interrupt();
                    throw new ClusterException("Waiting for space in the dataset cache was interrupted. The dataset ID '"
                            + dataset.getId() + "' could not be staged to cache.", e);
                } finally
                {
                    // Because this is in finally, the values are worked out again on the
                    // interrupted path too, before its exception leaves.
                    operationLogger
                            .info("{}: Dataset cache notified by a module which released some resources; trying to cache dataset. About to check if there are enough datasets to evict from cache.",
                                    dataset.getLoggingContext());
                    requiredFreeSpace = getRequiredFreeSpace(dataset);
                    toEvictDatasetIds =
                            evictionPolicy.select(cachedEntries, workflowManager
                                    .getRunningWorkflows(), workflowManager.getPendingWorkflows(),
                                    requiredFreeSpace, currentSize);
                }
            }
            // Each chosen ID is evicted in list order; whether the total frees enough space
            // depends on the policy's choice.
            for (String toEvictDatasetId : toEvictDatasetIds)
            {
                try
                {
                    evict(toEvictDatasetId);
                    operationLogger.debug(
                            "The dataset ID '{}' has been evicted from the dataset cache.",
                            toEvictDatasetId);
                } catch (FileSystemException | IllegalArgumentException e)
                {
                    throw new ClusterException("Error while trying to evict dataset ID '"
                            + toEvictDatasetId + "' from the dataset cache. The dataset ID '"
                            + dataset.getId() + "' could not be staged to cache.", e);
                }
            }
        }
    }
    
    /**
     * Wraps any checker failure in ClusterException so that tryCache fails the dataset. With the
     * high-watermark checker, a 500 kB dataset, a 1000 kB watermark and 1200 kB available give 300
     * kB to free, and a negative result is reported as 0.
     */
    private long getRequiredFreeSpace(Dataset dataset) throws ClusterException
    {
        try
        {
            return cacheSizeChecker.getRequiredFreeSpace(this, dataset.getSize());
        } catch (Exception e)
        {
            throw new ClusterException(
                    "Error while checking required free space in dataset cache. The dataset "
                            + dataset.getId() + " could not be copied into the cache", e);
        }
    }
    
    /**
     * Deletes the marker, then the copy, then the entry. A missing copy still removes the entry
     * and logs it, while a FileSystemException reaches the caller with the entry kept.
     */
    private void evict(String datasetId) throws FileSystemException
    {
        if (datasetId == null || datasetId.isEmpty())
        {
            throw new IllegalArgumentException(
                    "No dataset could be evicted, since the ID of the dataset to evict is null or empty.");
        } else
        {
            try
            {
                // Deleting the marker first means a dataset whose deletion fails partway will not
                // come back through a refresh after a restart.
                cacheDir.resolveFile("." + datasetId + CACHED_DATASET_MARKER).delete();
                FileUtils.deleteAll(getDatasetFileObject(datasetId));
                removeCacheEntry(datasetId);
                
            } catch (ClusterException e)
            {
                removeCacheEntry(datasetId);
                operationLogger
                        .error("The dataset with ID '{}' could not be evicted from the dataset cache directory (caught exception). "
                                + "The dataset has been removed from the cache memory and should be removed manually from the filesystem",
                                datasetId, e);
            }
        }
    }
    
    /**
     * Removes datasets from the dataset cache whose last modification time is older than
     * the dataset expiration time.
     */
    public void purge()
    {
        operationLogger.debug("Start purging. About to acquire lock.");
        // Waits while a copier holds the lock to make space, including its 15-minute waits.
        maintenanceLock.lock();
        operationLogger.debug("Lock acquired.");
        
        try
        {
            // Iterates over a copy of the IDs because evict and removeCacheEntry change
            // cachedEntries during the loop; the map is read and changed under this object's monitor.
            for (String datasetId : getCachedDatasetIds())
            {
                try
                {
                    FileObject datasetDir = getDatasetFileObject(datasetId);
                    // With a 60-minute expiration (3600000 ms), a copy last touched 61 minutes ago
                    // is evicted and one touched 59 minutes ago stays.
                    if (System.currentTimeMillis()
                            - datasetDir.getContent().getLastModifiedTime() > datasetExpirationMillis)
                    {
                        evict(datasetId);
                        operationLogger.debug(
                                "The dataset with path '{}' has been purged from the cache.",
                                datasetDir.getName().getURI());
                    }
                } catch (ClusterException e)
                {
                    operationLogger
                            .warn("The cached dataset with ID '{}' could not be located in the cache directory. Removing it from the cache memory.",
                                    datasetId, e);
                    // Dropping the entry keeps currentSize in line with the copies that exist.
                    removeCacheEntry(datasetId);
                } catch (FileSystemException e)
                {
                    // Access errors keep the entry, so the next run tries it again.
                    operationLogger
                            .warn("Error while trying to access the dataset with ID '{}' in the file system. This dataset was not removed from cache.",
                                    datasetId, e);
                }
            }
        } finally
        {
            maintenanceLock.unlock();
        }
        operationLogger.debug("End of purging the qualified cluster cached datasets.");
    }
    
    private synchronized Set<String> getCachedDatasetIds()
    {
        // The copy is made under the monitor that tryCache holds while adding entries.
        return new HashSet<String>(cachedEntries.keySet());
    }
    
    @Override
    public void stop()
    {
        if (purgeService != null)
        {
            // Stops later purge runs and returns without waiting for a run in progress.
            purgeService.shutdown();
        }
    }
    
}
