package ch.torrivo.bee.workflowmanager.storage.cache;

import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Dataset cache eviction policy
 * 
 */
public interface EvictionPolicy
{
    
    /**
     * Selects datasets to evict them from the cache.
     * 
     * @param cachedEntries All cached datasets
     * @param runningWorkflows Workflows ongoing at the moment
     * @param waitingWorkflows Workflows waiting for modules to process them
     * @param requiredFreeSpace Free space to allocate in the cache, in kB
     * @param currentSize The current size of the cache, in kB
     * @return A list containing IDs of datasets selected for eviction.
     */
    public List<String> select(Map<String, ClusterDatasetCache.DatasetCacheEntry> cachedEntries,
            Collection<Workflow> runningWorkflows, Collection<Workflow> waitingWorkflows,
            long requiredFreeSpace, long currentSize);
}
