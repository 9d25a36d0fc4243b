/*
 * Copies a dataset's string properties into a Properties object, ready to be stored as its
 * metadata, and logs at debug level when the copy is finished.
 */
package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

public class StoragePropertiesExtractor implements MetadataExtractor {

	/**
	 * Operation logger.
	 */
	private static final Logger operationLogger = LoggerCreator.getLogger(
			LoggerFunction.OPERATION, StoragePropertiesExtractor.class);

	@Override
	public Properties getMetadata(Dataset dataset) {

		Properties metadata = new Properties();
		for (Map.Entry<String, String> entry : dataset.getProperties().entrySet()) {
			// Properties is a Hashtable and rejects null values, so a null value is stored as an
			// empty string instead.
			metadata.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
		}
		
		operationLogger.debug("Storage properties metadata for dataset ID {} successfully constructed.", dataset.getId());
		return metadata;
	}

}
