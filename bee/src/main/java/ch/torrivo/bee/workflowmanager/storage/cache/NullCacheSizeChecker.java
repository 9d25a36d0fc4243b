/*
 * Always reports that zero free space is required, whatever handler or amount is passed.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

public class NullCacheSizeChecker implements CacheSizeChecker
{

    @Override
    public long getRequiredFreeSpace(CacheHandler cacheHandler, long requiredSpace)
    {
        return 0;
    }

}
