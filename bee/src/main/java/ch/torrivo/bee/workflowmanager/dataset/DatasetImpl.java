/*
 * Wraps a DatasetConfig as a Dataset: the accessors read the config, and the type and id setters
 * write into it. Path and file lookups resolve against the owning module's work directory, so they
 * need a module unless a path was set explicitly.
 */
package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.config.workflow.FilesConfig;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.module.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class DatasetImpl extends Dataset {

	/**
	 * The same config object the caller passed in, so setType and setId changes are visible to
	 * anyone else holding it.
	 */
	private final DatasetConfig datasetConfig;

	public DatasetImpl(DatasetConfig datasetConfig) {
		this(datasetConfig, null);
	}
	
	public DatasetImpl(DatasetConfig datasetConfig, Module module) {
		super(module);
		this.datasetConfig = datasetConfig;
	}
	
	/**
	 * Runs the module constructor first, then sets the inherited parentDatasets field to the given
	 * list.
	 */
	public DatasetImpl(DatasetConfig datasetConfig, Module module, List<Dataset> parentDatasets) {
		this(datasetConfig, module);
		this.parentDatasets = parentDatasets;
	}

	@Override
	public String getName() {
		return this.datasetConfig.getName();
	}

	@Override
	public void setType(String type) {
		this.datasetConfig.setType(type);
	}
	
	@Override
	public String getType() {
		return this.datasetConfig.getType();
	}

	@Override
	public void setId(String id) {
		this.datasetConfig.setId(id);
	}

	@Override
	public String getId() {
		return this.datasetConfig.getId();
	}

	@Override
	public boolean toStore() {
		return this.datasetConfig.getStore();
	}

	public boolean toStage() {
		return this.datasetConfig.getStage();
	}

	@Override
	public String getPath() {
		
		// An explicitly set path wins; otherwise the path is derived from the module work
		// directory, if there is a module.
		if (super.getPath() == null && this.getModule() != null) {
			return getOutputDatasetPath();
		} else {
			return super.getPath();
		}
	}
	
	private String getOutputDatasetPath() {
		// When file entries are configured, only the first entry's input directory determines the
		// path.
		if (this.datasetConfig.getFiles().size() > 0) {
			return getFilesInDir();
		} else {
			return this.getModule().getWorkDir().getName().getURI() + (this.getName() != null && !this.getName().equals("") ? File.separator + this.getName() : "");
		}
	}
	
	private String getFilesInDir() {
		String inDir = this.datasetConfig.getFiles().get(0).getInDir();
		return this.getModule().getWorkDir().getName().getURI() + (inDir != null && !inDir.equals("") ? File.separator + inDir : "");
	}

	@Override
	public List<FileObject> getFiles() throws FileSystemException {
		List<FileObject> files = new ArrayList<FileObject>();
		// Each file entry adds the files under its inDir, relative to the module work directory,
		// whose names match its regex. Results are appended in config order and duplicates are
		// kept.
		for(FilesConfig filesConfig: this.datasetConfig.getFiles()) {
			files.addAll(
					Arrays.asList(
							FileUtils.getFilesFromDirectoryMatchingRegex(
									filesConfig.getRegex(),
									this.getModule().getWorkDir().resolveFile(filesConfig.getInDir()),
									false)));
		}
		
		return files;
	}

	@Override
	public boolean isRelevant() {
		return this.datasetConfig.isRelevant();
	}

	@Override
	public String getDropbox() {
		return this.datasetConfig.getDropbox();
	}
}
