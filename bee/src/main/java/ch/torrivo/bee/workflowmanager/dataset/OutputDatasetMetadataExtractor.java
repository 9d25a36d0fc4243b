package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.service.JsonProvenanceSerializer;
import ch.torrivo.bee.workflowmanager.equivalence.service.ProvenanceBuilder;

import java.util.Properties;

import org.slf4j.Logger;

public class OutputDatasetMetadataExtractor implements MetadataExtractor {

	/**
	 * Property key for equivalence information.
	 */
	public static final String BEE_DATASET_EQUIVALENCE = "bee.dataset.equivalence";
	
	/**
	 * Operation logger.
	 */
	private static final Logger operationLogger = LoggerCreator.getLogger(
			LoggerFunction.OPERATION, OutputDatasetMetadataExtractor.class);
	
	static final String STORAGE_PROVIDER_PARENT_DATASET_ID = "storage_provider.parent.dataset.id";
	
	static final String STORAGE_PROVIDER_DATASET_TYPE = "storage_provider.dataset.type";
	
	static final String BEE_WORKFLOW_NAME = "bee.workflow.name";
	
	static final String BEE_MODULE_NAME = "bee.module.name";
	
	static final String BEE_MODULE_VERSION = "bee.module.version";
	
	static final String BEE_PROCESS_ID = "bee.process.id";
	
	static final String ANALYSIS_PROCEDURE = "analysis_procedure";
	
	@Override
	public Properties getMetadata(Dataset dataset) {

		Properties metadata = new Properties();
		
		// put parent ids together
		// adds parent dataset ids and workflow id to property storage_provider.parent.dataset.id 
		StringBuilder idsConcatenation = new StringBuilder();
		// Each id is followed by a comma, for example parents "a" and "b" with workflow "w" give
		// "a,b,w,"; the trailing comma is cut below.
		for (Dataset parentDataset : dataset.getParentDatasets()) {
			idsConcatenation.append(parentDataset.getId());
			idsConcatenation.append(",");
		}
		
		// The workflow id is appended only when it is non-null and non-empty.
		if (dataset.getModule().getWorkflow().getId() != null && !dataset.getModule().getWorkflow().getId().isEmpty()) {
			idsConcatenation.append(dataset.getModule().getWorkflow().getId());
			idsConcatenation.append(",");
		}
		
		// With no parents and no workflow id the property is the empty string.
		String parentIds = idsConcatenation.length() > 0 ? idsConcatenation.substring(0, idsConcatenation.length()-1) : "";
		
		metadata.setProperty(STORAGE_PROVIDER_PARENT_DATASET_ID, parentIds);
	
		// Properties.setProperty rejects a null value, so a null type, workflow name, module name,
		// version or process id throws NullPointerException here or in the lines below.
		metadata.setProperty(STORAGE_PROVIDER_DATASET_TYPE, dataset.getType());
		
		// adds name of the workflow to property bee.workflow.name
		metadata.setProperty(BEE_WORKFLOW_NAME, dataset.getModule().getWorkflow().getName());
		
		// adds name of the module, which created this data set, to property bee.module.name
		metadata.setProperty(BEE_MODULE_NAME, dataset.getModule().getName());
		
		// adds name of the version of the module, which created this data set, 
		// to property bee.module.version
		metadata.setProperty(BEE_MODULE_VERSION, dataset.getModule().getVersion());
		
		// adds process ID of the workflow, which created this data set 
		// to property bee.process.id
		metadata.setProperty(BEE_PROCESS_ID, dataset.getModule().getWorkflow().getProcessId());
		
		// This serialized provenance is what DatasetEquivalenceCheckerImpl later reads back and
		// unescapes to find equivalent datasets.
		metadata.setProperty(BEE_DATASET_EQUIVALENCE,
				getEquivalenceInformation(dataset));
		
		// adds the analysis procedure that was used to create a dataset,
		// i.e. at the moment, name and author of the workflow, 
		// which created this data set
		metadata.setProperty(ANALYSIS_PROCEDURE, dataset.getModule().getWorkflow().getName() + 
				" (" + dataset.getModule().getWorkflow().getAuthor() + ")");

		operationLogger.debug("Metadata for dataset ID {} successfully constructed.", dataset.getId());
		
		return metadata;
	}
	
	/**
	 * Constructs Provenance object for given dataset and returns it
	 * in a serialized form suitable for storing with dataset's metadata.
	 * 
	 * @param dataset - for which Provenance will be created.
	 * @return String containing serialized form of dataset's Provenance
	 *         suitable for storing with dataset's metadata.
	 */
	private String getEquivalenceInformation(Dataset dataset) {
		// Uses the same JSON serializer as DatasetEquivalenceCheckerImpl, so stored strings can be
		// loaded back there.
		JsonProvenanceSerializer serializer = new JsonProvenanceSerializer();
		ProvenanceBuilder provenanceBuilder = new ProvenanceBuilder(serializer);
		Provenance provenance = provenanceBuilder.buildProvenance(dataset);
		return serializer.save(provenance);
	}

}
