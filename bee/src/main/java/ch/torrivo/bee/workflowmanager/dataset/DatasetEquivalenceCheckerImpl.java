package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.service.BasicProvenanceEquivalenceChecker;
import ch.torrivo.bee.workflowmanager.equivalence.service.JsonProvenanceSerializer;
import ch.torrivo.bee.workflowmanager.equivalence.service.ProvenanceBuilder;
import ch.torrivo.bee.workflowmanager.equivalence.service.ProvenanceEquivalenceChecker;
import ch.torrivo.bee.workflowmanager.equivalence.service.ProvenanceSerializer;
import ch.torrivo.bee.workflowmanager.storage.StorageProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;

/**
 * Implementation for checking dataset equivalence.
 * 
 *
 */
public class DatasetEquivalenceCheckerImpl implements
		DatasetEquivalenceChecker {
	
	/**
	 * Operation logger.
	 */
	private static final Logger operationLogger = LoggerCreator.getLogger(
			LoggerFunction.OPERATION, DatasetEquivalenceCheckerImpl.class);
	
	/**
	 * Datasets derived from the same parent that are to be compared
	 * for equivalence, keyed by their provenance.
	 */
	private final Map<Provenance, Dataset> candidateDatasets;
	
	/**
	 * Provenance equivalence checking service.
	 */
	private final ProvenanceEquivalenceChecker provenanceEquivalenceChecker = new BasicProvenanceEquivalenceChecker();
	
	/**
	 * Provenance builder.
	 */
	private final ProvenanceBuilder provenanceBuilder;
	
	/**
	 * Provenance serializer.
	 */
	private final ProvenanceSerializer serializer = new JsonProvenanceSerializer();
	
	public DatasetEquivalenceCheckerImpl(StorageProvider storageProvider,
			Dataset parentDataset) {
		this.provenanceBuilder = new ProvenanceBuilder(serializer);
		// Candidates are read once, here; datasets derived after construction are never considered
		// by this checker.
		List<Dataset> childrenDatasets = storageProvider.getDerivedDatasets(parentDataset);	
		this.candidateDatasets = buildCandidateProvenance(childrenDatasets);
	}

	/**
	 * Children without the "bee.dataset.equivalence" property are skipped, and children whose
	 * stored provenance fails to load are logged and skipped, so one bad entry does not stop the
	 * others. The key matches OutputDatasetMetadataExtractor.BEE_DATASET_EQUIVALENCE.
	 */
	private Map<Provenance, Dataset> buildCandidateProvenance(
			List<Dataset> childrenDatasets) {
		Map<Provenance, Dataset> candidates = new HashMap<Provenance, Dataset>();
		for (Dataset d : childrenDatasets) {
			String storedProvenance = d.getProperty("bee.dataset.equivalence");
			if (storedProvenance != null) {
				// The stored string is Java-unescaped before parsing with the same JSON serializer
				// that wrote it.
				storedProvenance = StringEscapeUtils.unescapeJava(storedProvenance);
				try {
					Provenance provenance = serializer.load(storedProvenance);
					// Children with equal provenance keys collapse to one entry; the later child
					// in the list wins.
					candidates.put(provenance, d);
				} catch (Exception e) {
					operationLogger
							.warn("Could not load provenance from string: "
									+ storedProvenance);
				}
			}
		}
		
		operationLogger.debug(candidates.size()
				+ " candidate datasets were found");
		
		return candidates;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Checks if provenances of given dataset and one of its candidate datasets 
	 * are equivalent. If so, returns new dataset with fields filled from fields
	 * of given dataset and field id set to the id of candidate dataset, otherwise 
	 * returns null. If dataset types are different or 
	 * provenanceEquivalenceChecker has returned false, returns null. 
	 * 
	 * @return -  new Dataset object if is equivalent dataset was found, otherwise null.
	 */
	@Override
	public Dataset hasEquivalentDataset(Dataset dataset) {
		Provenance datasetProvenance = provenanceBuilder.buildProvenance(dataset);
		 // HashMap iteration order is unspecified, so when several candidates match, which one is
		 // returned is not fixed.
		 for (Provenance p : candidateDatasets.keySet()) {
			 // The cheap type comparison runs first so provenance equivalence is only checked for
			 // candidates of the same type.
			 if (typesAreEquivalent(dataset, candidateDatasets.get(p))) {
				 if (provenanceEquivalenceChecker.areEquivalent(datasetProvenance, p)) {
					 return createEquivalentDataset(dataset, candidateDatasets.get(p));
				 }
			 } 
		 }
		 return null;
	}

	private boolean typesAreEquivalent(Dataset dataset, Dataset candidateDataset) {
		 // A dataset with no type never matches, even a candidate that also has no type.
		 if (dataset.getType() == null) {
			 return false;
		 }
		 
		 return dataset.getType().equals(candidateDataset.getType());
	}

	/**
	 * Creates new Dataset object with fields filled from fields
	 * of given dataset and field id set to the id of candidate dataset.
	 * 
	 * @param dataset - original dataset.			
	 * @param eqDataset - dataset, which is equivalent to given dataset and
	 *                    from which id will be taken for created equivalent dataset.
	 * @return - new Dataset object with fields filled from fields
	 *           of original dataset and field id set to the id of equivalent dataset.
	 */
	private Dataset createEquivalentDataset(Dataset dataset, Dataset eqDataset) {
		// The result keeps the name, type and module of the requested dataset but takes the id and
		// provenance string of the stored candidate, so callers refer to the existing stored
		// dataset.
		DatasetConfig dc = new DatasetConfig();
		dc.setName(dataset.getName());
		dc.setId(eqDataset.getId());
		dc.setType(dataset.getType());
		 
		Dataset newEqDataset = new DatasetImpl(dc, dataset.getModule()); 
		newEqDataset.setProvenanceString(eqDataset.getProvenanceString());
		 
		return newEqDataset;
	}

}
