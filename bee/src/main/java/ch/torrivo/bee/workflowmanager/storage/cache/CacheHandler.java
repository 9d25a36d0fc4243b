/*
 * Declares a dataset cache, looked up by code string, that can report its directory and current
 * size and can be stopped.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

import ch.torrivo.bee.workflowmanager.dataset.Dataset;

import org.apache.commons.vfs2.FileObject;

public interface CacheHandler {
	
	public boolean isCached(String datasetCode);
	
	public String getDatasetPath(String datasetCode);	
	
	public void cache(Dataset dataset) ;
	
	public FileObject getCacheDir();
	
	public long getCurrentSize();
	
	public void stop();
}
