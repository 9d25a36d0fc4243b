/*
 * Declares how much free space a cache needs for a requested size.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

public interface CacheSizeChecker {
	
	public long getRequiredFreeSpace(CacheHandler cacheHandler, long requestedSize) throws Exception;

}
