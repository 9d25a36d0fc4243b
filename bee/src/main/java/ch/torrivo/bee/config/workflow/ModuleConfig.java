/*
 * Describes one workflow module as read from the workflow XML: its identity, resource needs,
 * hosts, executable, parameters and output section. JAXB fills the annotated fields directly, and
 * the transient fields are empty until init runs. init validates and copies the XML lists into
 * lookup structures: every output dataset goes into an ordered list plus name, relevant and store
 * indexes; validations are keyed by level; params become a name-to-value map. Methods such as
 * isParallel, isValid and setInputDatasetNames read that map, so they only give meaningful answers
 * after init.
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.config.Host;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

/**
 * JAVA object containing all necessary information to create a workflow module
 * for a specific module
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "module")
public class ModuleConfig implements Config
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, ModuleConfig.class);

    public static final String DEFAULT_CLASS_NAME = "ch.torrivo.bee.workflowmanager.module.ClusterModule";

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "version")
    private String version;

    /**
     * Keeps DEFAULT_CLASS_NAME when the XML has no class attribute, because JAXB leaves the field
     * initializer in place.
     */
    @XmlAttribute(name = "class")
    private String className = DEFAULT_CLASS_NAME;

    /**
     * Stays 0 when the attribute is absent, as do the memory and CPU counts below.
     */
    @XmlAttribute(name = "required_runtime_minutes")
    private int requiredRuntimeMinutes;

    @XmlAttribute(name = "required_memory_mb")
    private int requiredMemoryMB;
    
    @XmlAttribute(name = "cpus_per_job")
    private int requestedCpus;

    @XmlElement
    private HostsConfig hosts;

    @XmlElementWrapper(name = "params")
    @XmlElement(name = "param")
    private List<ParamConfig> paramsList = new ArrayList<ParamConfig>();

    /**
     * Filled only by init from paramsList and keyed by parameter name, so a repeated name keeps
     * the last value.
     */
    @XmlTransient
    private Map<String, String> params = new HashMap<String, String>();

    @XmlElement
    private ExecutableConfig executable = new ExecutableConfig();

    @XmlElement
    private OutputConfig output = new OutputConfig();

    /**
     * Not read from XML; the parent workflow is attached through the setter.
     */
    @XmlTransient
    private WorkflowConfig workflowConfig;
    /**
     * Sorted and free of duplicates, and filled only when setInputDatasetNames runs.
     */
    @XmlTransient
    private Set<String> inputDatasetNames = new TreeSet<String>();
    /**
     * Holds every dataset passed to addOutputDataset, in order. The three collections below are
     * filtered views built in the same call, so they stay consistent only if datasets are added
     * through that method.
     */
    @XmlTransient
    private List<DatasetConfig> outputDatasets = new ArrayList<DatasetConfig>();
    @XmlTransient
    private Map<String, DatasetConfig> outputDatasetsNamed = new HashMap<String, DatasetConfig>();
    @XmlTransient
    private List<DatasetConfig> outputDatasetsRelevant = new ArrayList<DatasetConfig>();
    @XmlTransient
    private List<DatasetConfig> outputDatasetsStore = new ArrayList<DatasetConfig>();
    /**
     * Holds at most one entry per level, which addOutputValidations enforces.
     */
    @XmlTransient
    private Map<ValidationsConfig.Level, ValidationsConfig> outputValidations = new HashMap<ValidationsConfig.Level, ValidationsConfig>();

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return name of the workflow module
     */
    public String getName()
    {
        return name;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * @return versions of the workflow module
     */
    public String getVersion()
    {
        return version;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    /**
     * @return java class name to be used for this workflow module
     */
    public String getClassName()
    {
        return className;
    }
    
    public int getRequiredRuntimeMinutes()
    {
        return requiredRuntimeMinutes;
    }
    
    /**
     * The Integer is unboxed into the int field, so a null argument throws NullPointerException.
     */
    public void setRequiredRuntimeMinutes(Integer requiredRuntimeMinutes)
    {
        this.requiredRuntimeMinutes = requiredRuntimeMinutes;
    }
    
    public int getRequiredMemoryMB()
    {
        return requiredMemoryMB;
    }
    
    public void setRequiredMemoryMB(Integer requiredMemoryMB)
    {
        this.requiredMemoryMB = requiredMemoryMB;
    }
    
    public void setHosts(HostsConfig hosts)
    {
        this.hosts = hosts;
    }

    public HostsConfig getHosts()
    {
        return hosts;
    }

    public Host getRunOnHost()
    {
        return getHosts().getRunOn();
    }

    /**
     * Returns a fresh empty set when no hosts element was read, so callers can iterate without a
     * null check.
     */
    public Set<Host> getStageOutDirToHosts()
    {
        if (getHosts() == null)
        {
            return new TreeSet<Host>();
        }
        else
        {
            return getHosts().getStageOutDirTo();
        }
    }

    public void setParamsList(List<ParamConfig> paramsList)
    {
        this.paramsList = paramsList;
    }

    public List<ParamConfig> getParamsList()
    {
        return paramsList;
    }

    /**
     * A later param with the same name overwrites the earlier value.
     */
    public void addParam(ParamConfig param)
    {
        this.params.put(param.getName(), param.getValue());
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, String> getParams()
    {
        return params;
    }

    public String getParamValue(String paramName)
    {
        return params.get(paramName);
    }

    public void setExecutable(ExecutableConfig executable)
    {
        this.executable = executable;
    }

    public ExecutableConfig getExecutable()
    {
        return executable;
    }

    public WorkflowConfig getWorkflowConfig()
    {
        return workflowConfig;
    }

    public void setWorkflowConfig(WorkflowConfig workflowConfig)
    {
        this.workflowConfig = workflowConfig;
    }

    /**
     * Collects the executable's dataset names plus the value of the index-builder dataset
     * parameter. It reads params, so it must run after init; before that, the index-builder
     * dataset is never added. Repeated calls only add entries, and the set drops duplicates.
     */
    public void setInputDatasetNames()
    {
        for (String inputDatasetName : this.executable.getDatasetNames())
        {
            inputDatasetNames.add(inputDatasetName);
        }

        if (params.containsKey(ParamName.INDEX_BUILDER_DATASET.toString()))
        {
            inputDatasetNames.add(params.get(ParamName.INDEX_BUILDER_DATASET.toString()));
        }
    }

    public Set<String> getInputDatasetNames()
    {
        return inputDatasetNames;
    }

    public void setOutput(OutputConfig output) throws WorkflowException
    {
        this.output = output;
    }

    public OutputConfig getOutput()
    {
        return output;
    }

    /**
     * For example, a dataset named "a" that is relevant but not stored goes into outputDatasets,
     * into outputDatasetsNamed under "a", and into outputDatasetsRelevant. A null or empty name
     * skips the named map. A repeated name replaces the earlier map entry, while the list keeps
     * both.
     */
    public void addOutputDataset(DatasetConfig outputDataset)
    {
        this.outputDatasets.add(outputDataset);
        if (outputDataset.getName() != null && !outputDataset.getName().isEmpty())
        {
            this.outputDatasetsNamed.put(outputDataset.getName(), outputDataset);
        }
        if (outputDataset.isRelevant())
        {
            this.outputDatasetsRelevant.add(outputDataset);
        }
        if (outputDataset.getStore())
        {
            this.outputDatasetsStore.add(outputDataset);
        }
    }

    public List<DatasetConfig> getOutputDatasets()
    {
        return outputDatasets;
    }

    public Map<String, DatasetConfig> getOutputDatasetsNamed()
    {
        return outputDatasetsNamed;
    }
    
    public List<DatasetConfig> getOutputDatasetsRelevant()
    {
        return outputDatasetsRelevant;
    }

    public List<DatasetConfig> getOutputDatasetsStore()
    {
        return outputDatasetsStore;
    }

    public DatasetConfig getOutputDataset(String outputDatasetName)
    {
        return this.outputDatasetsNamed.get(outputDatasetName);
    }

    /**
     * Rejects a second validations block for a level that is already present. It logs and throws
     * before anything is stored, so the existing entry survives.
     */
    public void addOutputValidations(ValidationsConfig outputValidations) throws WorkflowException
    {

        for (ValidationsConfig validations : this.outputValidations.values())
        {
            if (validations.getLevel() == outputValidations.getLevel())
            {
                operationLogger
                        .error("Error while reading in workflow description file the element 'validations': there is already a 'validations' element with level '{}'. Please, merge all validations of the same level in a single 'validations' element.",
                                outputValidations.getLevel());
                throw new WorkflowException(
                        "Error while reading in workflow description file the element 'validations': there is already a 'validations' element with level '"
                                + outputValidations.getLevel()
                                + "'. Please, merge all validations of the same level in a single 'validations' element.");
            }
        }

        this.outputValidations.put(outputValidations.getLevel(), outputValidations);
    }

    public Map<ValidationsConfig.Level, ValidationsConfig> getOutputValidations()
    {
        return outputValidations;
    }

    public ValidationsConfig getOutputValidations(ValidationsConfig.Level level)
    {
        return this.outputValidations.get(level);
    }

    /**
     * True when the index-builder dataset parameter has a non-null value; it depends on init
     * having filled params.
     */
    public boolean isParallel()
    {
        return this.params.get(ParamName.INDEX_BUILDER_DATASET.toString()) != null;
    }

    /**
     * An empty parameter map counts as valid; otherwise every ParamName key must be present. For
     * example, params holding only indexbuilder_dataset and indexes_per_job gives false, because
     * indexbuilder_regex is missing.
     */
    public boolean isValid()
    {
        if (this.params.size() > 0)
        {
            for (ParamName p : ParamName.values())
            {
                if (!this.params.containsKey(p.toString()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the transient state in a fixed order: datasets are initialised and indexed, then
     * validations (which may throw on a repeated level), then params, then the executable. A
     * failure part way through leaves the earlier steps applied. A second call re-adds every
     * dataset to the lists and throws on the first validations level already stored.
     */
    public void init() throws WorkflowException
    {
        for (DatasetConfig outputDataset : output.getDatasets())
        {
            outputDataset.init();
            addOutputDataset(outputDataset);
        }

        for (ValidationsConfig outputValidations : output.getValidations())
        {
            outputValidations.init();
            addOutputValidations(outputValidations);
        }

        for (ParamConfig param : paramsList)
        {
            addParam(param);
        }

        executable.init();
    }

    /**
     * Returns the cpus_per_job attribute, which is 0 when the attribute was absent.
     */
    public int getRequestedNumberOfCpus()
    {
        return requestedCpus;
    }

}
