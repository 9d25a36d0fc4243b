/*
 * Contract for deriving a Properties set of metadata from a dataset.
 */
package ch.torrivo.bee.workflowmanager.dataset;

import java.util.Properties;

public interface MetadataExtractor {

	Properties getMetadata(Dataset dataset);
}
