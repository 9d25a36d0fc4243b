package ch.torrivo.bee.workflowmanager.queues;

import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetState;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.storage.StorageProvider;
import ch.torrivo.bee.workflowmanager.storage.cache.CacheHandler;

import org.slf4j.Logger;

/**
 * <p>
 * Object responsible for storage such that staging out of module output datasets and caching operations are
 * asynchronous.
 * </p>
 * 
 */
public class DataTransferQueue {

	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
			DataTransferQueue.class);
	
	private final StorageProvider storageProvider;
	
	private final PriorityExecutor executor;
	
	private final CacheHandler cacheHandler;

	public DataTransferQueue(StorageProvider storageProvider, CacheHandler cacheHandler, int queueSize) {
		this.storageProvider = storageProvider;
		this.cacheHandler = cacheHandler;
		executor = new PriorityExecutor(queueSize);
	}

	/**
	 * <p>
	 * Prepares a module's input datasets. Datasets that are already available are skipped, datasets
	 * already in cache are handed to the cache handler, and the others are fetched from storage and
	 * then cached asynchronously.
	 * </p>
	 * 
	 * @param module
	 *            The module to retrieve input dataset file(s) for.
	 */
	public void prepareInput(Module module) {
		operationLogger.debug("Preparing input datasets for module " + module.getName());
		operationLogger.trace("Input datasets are: " + module.getInputDatasets().values());
		boolean preparationNecessary = false;
		for (Dataset ds : module.getInputDatasets().values()) {
			if (ds.getState().isAvailable()) {
				operationLogger.trace("{}: Input dataset '{}' does not need staging since it is cached or stored.", ds.getLoggingContext(), ds);
				continue;
			} else {
				preparationNecessary = true;
			}
			// A dataset already in the cache is handed to the cache handler synchronously, with no
			// fetch.
			if (cacheHandler.isCached(ds.getId())) {
				// already in cache
				cacheHandler.cache(ds);
				operationLogger.trace("{}: Input dataset '{}' does not need staging since it is cached.", ds.getLoggingContext(), ds);
			} else {
	            // not in cache, fetch the dataset from storage
				try {
					storageProvider.fetchDataset(ds);
				} catch (ValidationErrorException e) {
					// A validation failure marks this dataset INVALID and returns at once.
					// Datasets later in the loop are not prepared, and the module state is not
					// changed.
					ds.setState(DatasetState.INVALID);
					operationLogger.debug("{}: The dataset  has been set to the INVALID state and will not be cached.",
							ds.getLoggingContext());
	                return;
				}
	            operationLogger.debug("{}: Dataset '{}' was fetched from storage.", ds.getLoggingContext(), ds);
				// cache it
				executor.execute(new StagingQueueEntry(ds));
				operationLogger.debug("{}: Caching Dataset.", ds.getLoggingContext());
			}
		}
		if (!preparationNecessary) {
			module.setState(ModuleState.INPUT_PREPARATION_DONE);
		}
	}

	/**
	 * <p>
	 * Checks with storage provider what datasets need to be stored.
	 * </p>
	 * 
	 * @param module
	 * @return true if there are datasets to be stored, false otherwise
	 */
	public boolean checkStorage(Module module) {
		// Inputs are marked releasable before the cache handler is woken, so the handler sees the
		// flag when it runs.
		module.setCanReleaseInputs();
		
		// notify cache handler that there are datasets possibly to be released
		operationLogger.trace("{}: About to enter synchronized block to notify cache handler.",  module.getLoggingContext());
		// notify() requires holding the cache handler's monitor, otherwise it throws
		// IllegalMonitorStateException.
		synchronized (cacheHandler) {
			operationLogger.trace("{}: In synchronized block, about to notify cache handler.",  module.getLoggingContext());
			cacheHandler.notify();
			operationLogger.trace("{}: Cache handler has been notified.",  module.getLoggingContext());
		}
		
		boolean store = false;
		for (Dataset ds : module.getOutputDatasets()) {
			if (ds.toStore()) {
				store = true;
				continue;
			} else {
				// Datasets that need no storage are marked successful at once, so they never go
				// through the storage entry.
				ds.setState(DatasetState.STORAGE_SUCCESSFUL);
			}
		}
		if (store) {
			// A storage entry is queued only when at least one dataset must be stored; the return
			// value tells the caller whether that happened.
			executor.execute(new StorageQueueEntry(module, storageProvider));
		}
		return store;
	}
	
	public int getActiveCount() {
		return executor.getActiveCount();
	}

	private class StagingQueueEntry implements PriorityExecutor.Important {

		private final Dataset dataset;

		private final long priority;

		public StagingQueueEntry(Dataset dataset) {
			this.dataset = dataset;
			// The module's creation time is the priority; lower values run first, so inputs of
			// older modules are cached first.
			this.priority = dataset.getModule().getCreationTime();
		}

		@Override
		public void run() {
			cacheHandler.cache(dataset);
			operationLogger.debug("Caching of dataset " + dataset + " is finished.");
		}

		@Override
		public long getPriority() {
			return priority;
		}

	}
	
	/**
	 * The executor is shut down first so no new transfer starts, then the storage provider and the
	 * cache handler are stopped. Tasks already running are not awaited.
	 */
	public void stop() {
        // shut down executor (if we wait for awaitTermination and keep it open
        //   we need to think about stop() method in storage provider (as open
        //   connection(s) must be closed, but maybe not immediately)
        executor.shutdown();
        storageProvider.stop();
        cacheHandler.stop();
    }
}
