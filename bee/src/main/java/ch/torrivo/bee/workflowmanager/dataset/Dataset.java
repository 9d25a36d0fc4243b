package ch.torrivo.bee.workflowmanager.dataset;

import ch.torrivo.bee.logging.Loggable;
import ch.torrivo.bee.workflowmanager.module.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/** A Dataset is either a 'crude' dataset or a derived dataset created from an underlying
 * dataset by some analysis. It holds all parameters of a dataset (name, type, size, etc.) and
 * its state, i.e., initialized, valid, etc.
 */
public abstract class Dataset extends Observable implements Loggable
{
    /** Possible kinds of datasets.*/
    public static enum DatasetKind
    {
        /** A 'crude' dataset created from a measurement.*/
        RAW,
        /** An analyzed dataset created from some other datasets by some processing.*/
        DERIVED;
    }

	
    /** The module that created this dataset, null for datasets created from openBIS.*/
	protected final Module module;

	/** Properties of the dataset, keys are stored in upper case */
	protected Map<String, String> properties;

	/** All parent datasets that were the source for the creation of the current dataset */
	protected List<Dataset> parentDatasets;
	
    /** Most recent state of this dataset.*/
	protected DatasetState state;
	
	/** Path to dataset */
    protected String path;
    
    /** Size of dataset in kB */
    protected long size; 
	
    protected String info;
    
	private String provenance;
	
	/** Constructs a new dataset for a given module. 
	 * 
	 * @param module The module that created this dataset, can be null (datasets created
	 * 		from openBIS datasets).
	 */
	public Dataset(Module module)
	{
		// The creating module is registered as an observer, so it hears of every state change. A
		// null module leaves no observer.
		properties = new HashMap<String, String>();
		state = DatasetState.INITIALIZED;
		this.module = module;
		parentDatasets = new ArrayList<Dataset>();
		if (null != module)
		{
			addObserver(module);
		}
	}

	/**
	 * @return The name of this dataset, null if unknown.
	 */
	abstract public String getName();
	
    /**
     * @param type The type (class) of the dataset.
     */
    abstract public void setType(String type);
    
	/**
     * @return The type (class) of the dataset.
     */
    abstract public String getType();

    /**
     * @param id The id of the dataset.
     */
    abstract public void setId(String id);
    
    /**
     * @return The dataset's id.
     */
    abstract public String getId();
    
    /**
     * @param size Size of the dataset in kB.
     */
    public void setSize(long size)
    {
    	this.size = size;
    }
    
    /**
     * @return The size of the dataset in kB.
     */
    public long getSize()
    {
    	return size;
    }
    
    /**
     * @param path The dataset's path
     */
    public void setPath(String path)
    {
    	this.path = path;
    }
    
    /**
     * @return The dataset's path
     */
    public String getPath()
    {
    	return path;
    }
    
    /**
     * @return The files that belong to a dataset. 
     */
    abstract public List<FileObject> getFiles() throws FileSystemException;

	/**
	 * @param properties The properties of the dataset.
	 */
	public void addProperties(Map<String, String> properties)
	{
		this.properties.putAll(properties);
	}
	
	/**
	 * @return The properties of the dataset.
	 */
	public Map<String, String> getProperties()
	{
		// Returns the live map, so changes made by the caller change this dataset.
		return properties;
	}
	
	/**
	 * @param key The property key, stored in upper case.
	 * @param value The property value.
	 */
	public void addProperty(String key, String value)
	{
		// Keys are upper-cased on both put and get, which makes lookups case-insensitive. A null
		// key throws NullPointerException.
		properties.put(key.toUpperCase(), value);
	}
	
	/**
	 * @param key The property key, looked up in upper case.
	 * @return The value corresponding to a given key, null if key has no associated value.
	 */
	public String getProperty(String key)
	{
		return properties.get(key.toUpperCase());
	}

	/**
	 * @return The module that created this dataset. Can be null (datasets created
	 * 		from openBIS datasets).
	 */
	public Module getModule()
	{
		return module;
	}
	
	/**
	 * @param info The meta data of the dataset
	 */
	public void setInfo(String info)
	{
		this.info = info;
	}
	
	/**
	 * @return The meta data of the dataset
	 */
	public String getInfo()
	{
		return info;
	}
	
    /**
     * @return True if the dataset should to be stored, false otherwise.
     */
    abstract public boolean toStore();
    
    /**
     * @return True if the dataset should to be staged, false otherwise.
     */
    abstract public boolean toStage();
    
    /**
     * @return The incoming path for datasets created by this module.
     */
    abstract public String getDropbox();
    
	/**
	 * Change the state of the dataset.
	 *
	 * @param state The state of the datasets.
	 */
	public void setState(DatasetState state){
		// Routed through changeState so observers are notified and the update is synchronized.
		changeState(state);
	}
	
	/**
	 * @return The state of the dataset.
	 */
	public DatasetState getState(){
		return state;
	}
	
	/**
	 * Change the state of a dataset, notify the observers about the state change
	 *
	 * @param newState The new state of the dataset
	 */
	protected synchronized void changeState(DatasetState newState)
	{
		// Setting the current state again is a no-op and notifies nobody.
		if (state != newState)
		{
			state = newState;
			
			// indicate that the state of this dataset changed
			setChanged();
			// Observers get a null argument and must read getState(). They run on this thread
			// while this dataset's lock is held.
			notifyObservers();
		}
	}

	/**
	 * @return The kind of the dataset.
	 */
	public DatasetKind getKind() {
		// The kind depends only on the parent list. Adding to getParentDatasets() turns a RAW
		// dataset into DERIVED.
		if(parentDatasets == null || parentDatasets.isEmpty())
			return DatasetKind.RAW;
		else
			return DatasetKind.DERIVED;
	}

	@Override
	/** Translates a Dataset object into String.*/
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("Dataset Object {\nname: ");
		builder.append(this.getName());
		builder.append(",\ntype: ");
		builder.append(this.getType());
		builder.append(",\nid: ");
		builder.append(getId());
		builder.append(",\npath: ");
        builder.append(this.getPath());
		builder.append(",\nsize (KB): ");
		builder.append(this.getSize());
		builder.append(",\nproperties: ");
		builder.append(this.getProperties());
		builder.append(",\nstate: ");
		builder.append(this.getState());
		builder.append(",\nmodule: ");
		// Datasets without a module print "None" rather than failing on a null module.
		builder.append(this.getModule() != null ? this.getModule().getName() : "None");
		builder.append(",\n}");

		return builder.toString();
	}

	/**
	 * Live list: adding parents here changes getKind().
	 */
	public List<Dataset> getParentDatasets() {
		return parentDatasets;
	}
	
    /** Determines if a dataset is relevant for the workflow */
	public boolean isRelevant() {
		// The base rule treats every dataset as relevant, and subclasses may narrow it.
		return true;
	}

	public String getProvenanceString()
	{
		return this.provenance;
	}

	public void setProvenanceString(String provenance)
	{
		this.provenance = provenance;
	}
	
	@Override
	public String getLoggingContext()
	{
		// The conditional spans the whole concatenation. A null module gives just "null",
		// otherwise "context:name(id)".
		return (getModule() == null ? "null" : getModule().getLoggingContext() + ":"+getName()+"("+getId()+")");
	}
}
