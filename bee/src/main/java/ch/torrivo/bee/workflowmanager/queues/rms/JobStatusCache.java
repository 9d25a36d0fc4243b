/*
 * Time-stamped holder of a job-id-to-status map that refresh replaces wholesale; it counts as
 * expired when never filled or older than the expiration. All three methods are synchronized on
 * the instance, so a reader sees the map together with its matching timestamp.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import java.util.HashMap;
import java.util.Map;

class JobStatusCache
{
    
    /**
     * Maximum age in milliseconds before isExpired reports true.
     */
    private final long expiration;
    
    private Map<String, String> cache;
    private long lastRefreshed;
    
    public JobStatusCache(long expiration)
    {
        this.cache = new HashMap<String, String>();
        // Zero marks a cache that was never filled.
        this.lastRefreshed = 0;
        this.expiration = expiration;
    }
    
    public synchronized void refresh(Map<String, String> jobStatuses)
    {
        this.lastRefreshed = System.currentTimeMillis();
        this.cache = jobStatuses;
    }
    
    public synchronized boolean isExpired()
    {
        if (lastRefreshed == 0)
        {
            return true;
        }
        // Strictly greater: with expiration 10000, a refresh exactly 10000 ms ago is still fresh,
        // one 12000 ms ago is expired.
        if (System.currentTimeMillis() - lastRefreshed > expiration)
        {
            return true;
        }
        return false;
    }
    
    public synchronized String getJobStatus(String jobID)
    {
        // An unknown job id yields an empty string rather than null.
        return cache.containsKey(jobID) ? cache.get(jobID) : "";
    }
}
