package ch.torrivo.bee.workflowmanager.storage.cache;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;

import org.slf4j.Logger;

/**
 * Implementation of the {@link CacheSizeChecker} interface which calculates the required
 * free space to copy the requested dataset into the cache based on two limits. The first
 * limit represents the maximum allowed size of the cache, while the second limit
 * represents the highwatermark of free space that has to be reached after the dataset is
 * staged into the cache. If a maximum allowed size is set, the available free space is the
 * smaller of the actual free space in the cache directory and the allowed free space in the
 * cache at the moment; otherwise it is the actual free space in the cache directory.
 * 
 */
public class HighwatermarkCacheSizeChecker implements CacheSizeChecker
{
    
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            HighwatermarkCacheSizeChecker.class);
    
    private final long maxAllowedSpace;
    
    private final long highwatermark;
    
    public HighwatermarkCacheSizeChecker(long maxAllowedSpace, long highwatermark)
    {
        this.maxAllowedSpace = maxAllowedSpace;
        this.highwatermark = highwatermark;
        operationLogger
                .info("HighwatermarkCacheSizeChecker successfully constructed, with a max allowed space of {} kB and a highwatermark of {} kB.",
                        this.maxAllowedSpace, this.highwatermark);
    }
    
    @Override
    public long getRequiredFreeSpace(CacheHandler cacheHandler, long requiredSpace) throws Exception
    {
        long availableFreeSpace;
        // A negative maximum disables the size cap and leaves only the free space in the cache
        // directory as the limit.
        if (this.maxAllowedSpace >= 0)
        {
            // Limit on the maximum allowed size of the cache
            long dfFreeSpace = FileUtils.getFreeSpace(cacheHandler.getCacheDir());
            long allowedFreeSpace = maxAllowedSpace - cacheHandler.getCurrentSize();
            // For example, with a maximum of 100 GB, 80 GB in use and 50 GB free on disk, 20 GB is
            // taken as available.
            availableFreeSpace = (dfFreeSpace < allowedFreeSpace) ? dfFreeSpace : allowedFreeSpace;
            operationLogger
                    .debug("The available free space is {} kB. Calculated with the following values: free space in cahce dir = {} kB, max allowed space = {} kB, size of currently cached datasets = {} kB.",
                            new Object[]
                                { availableFreeSpace, dfFreeSpace, maxAllowedSpace,
                                        cacheHandler.getCurrentSize() });
        } else
        {
            availableFreeSpace = FileUtils.getFreeSpace(cacheHandler.getCacheDir());
            operationLogger.debug("The available free space is {} kB.", availableFreeSpace);
        }
        
        // Check limit on the minimum free space to comply with after the dataset is staged into the cache
        long requiredFreeSpace = requiredSpace + this.highwatermark - availableFreeSpace;
        operationLogger
                .debug("The calculated required free space is {} kB. "
                                + "Calculated with the following values: required space = {} kB, available free space = {} kB, highwatermark = {} kB.",
                        new Object[]
                            { requiredFreeSpace, requiredSpace, availableFreeSpace, highwatermark });
        // Never negative, so callers can test for a value above zero to decide whether eviction is
        // needed.
        return (requiredFreeSpace > 0 ? requiredFreeSpace : 0);
    }
    
}
