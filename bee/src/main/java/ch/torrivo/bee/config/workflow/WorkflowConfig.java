package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.config.Host;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

/**
 * Bound to the root XML element "workflow". JAXB reads and writes fields directly, so setters are
 * bypassed on unmarshalling; raw attribute values such as cleanupValue must be converted by init()
 * before the derived maps and flags are usable.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflow")
@XmlRootElement(name = "workflow")
public class WorkflowConfig
{
    /** Operation logger. */
    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, WorkflowConfig.class);

    /** The default 'runOn' host. */
    public static final Host DEFAULT_RUN_ON_HOST = Host.CLUSTER_HOST; 

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "author")
    private String author;
    
    @XmlAttribute(name = "email")
    private String email;
    
    /**
     * Raw attribute text as read from XML; the typed cleanup flag is only derived from it in
     * init() via setCleanup().
     */
    @XmlAttribute(name = "cleanup")
    private String cleanupValue;
    
    /**
     * Defaults to true in the constructor and keeps that value when the attribute is absent or
     * empty.
     */
    @XmlTransient
    private boolean cleanup;

    @XmlTransient
    private String id;
    
    @XmlElement
    private HostsConfig hosts;

    @XmlElement
    protected InputConfig input;
    
    @XmlElementWrapper(name = "modules")
    @XmlElement(name = "module")
    private List<ModuleConfig> modulesList;    

    /**
     * Keyed by dataset name; filled by init() from input, so a later dataset with the same name
     * replaces an earlier one without error.
     */
    @XmlTransient
    private Map<String, DatasetConfig> inputDatasets;
    
    /**
     * Keyed by module name and filled by addModule(), which rejects duplicate names, unlike
     * inputDatasets.
     */
    @XmlTransient
    private Map<String, ModuleConfig> modules;
    
    /**
     * Built lazily on first use and never rebuilt, so modules added afterwards are not reflected
     * here.
     */
    @XmlTransient
    private Map<String, ModuleConfig> outputDatasetModules;


    /**
     * Instantiates a new workflow config.
     */
    public WorkflowConfig()
    {
        // Non-null defaults let a workflow built in code, not unmarshalled, be used without null
        // checks; JAXB replaces them when the elements are present in the XML.
        this.input = new InputConfig();
        this.hosts = new HostsConfig();
        this.modulesList = new ArrayList<ModuleConfig>();
        this.inputDatasets = new HashMap<String, DatasetConfig>();
        this.modules = new HashMap<String, ModuleConfig>();
        this.cleanup = true;
        // A workflow without a hosts element still gets a runOn host, which modules without their
        // own host inherit via setModulesRunOnHost().
        this.hosts.setRunOn(DEFAULT_RUN_ON_HOST);
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the new name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the author.
     * 
     * @param author
     *            the new author
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * Gets the author.
     * 
     * @return the author
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Sets the cleanup.
     * 
     * @param cleanup
     *            the cleanup value as String
     * @throws WorkflowException if the 'cleanup' attribute value doesn't represent a boolean and is not empty
     */
    public void setCleanup(String cleanup) throws WorkflowException
    {
        // Null value => leave the default cleanup value in place
        if(cleanup == null)
        {
            return;
        }
        
        // Only "true" or "false" in any letter case is accepted; "yes" or "1" fall through to the
        // error branch.
        if("true".equalsIgnoreCase(cleanup) || "false".equalsIgnoreCase(cleanup))
        {
            this.cleanup = Boolean.parseBoolean(cleanup);
        }
        else
        {
            // Not empty, but wrong value => throw exception
            if(!cleanup.isEmpty())
            {
                operationLogger.error(
                        "Error while reading in workflow description file the workflow 'cleanup' attribute: the specified value '{}' must be " +
                        "one of 'true' or 'false', case insensitive. Please check the workflow XML file.",
                        cleanup);
                throw new WorkflowException("Error while reading in workflow description file the workflow 'cleanup' attribute: the specified value '" +
                        cleanup + 
                        "' must be one of 'true' or 'false', case insensitive. Please check the workflow XML file.");
            }
            // Empty value => leave the default cleanup value in place
        }
    }

    /**
     * Gets the cleanup.
     * 
     * @return the cleanup
     */
    public boolean getCleanup()
    {
        return cleanup;
    }

    
    /**
     * Sets the workflow id.
     * 
     * @param id
     *            the new id
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Gets the workflow id.
     * 
     * @return the id
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * Sets the hosts.
     * 
     * @param hosts
     *            the new hosts
     */
    public void setHosts(HostsConfig hosts)
    {
        this.hosts = hosts;
    }

    /**
     * Gets the hosts.
     * 
     * @return the hosts
     */
    public HostsConfig getHosts()
    {
        return hosts;
    }
    
    /**
     * A convenient method which gets the 'runOn' host of the workflow hosts config.
     */
    public Host getRunOnHost()
    {
        // Throws NullPointerException if hosts was set to null through setHosts().
        return getHosts().getRunOn();
    }

    /**
     * Sets the input.
     * 
     * @param input
     *            the new input
     */
    public void setInput(InputConfig input)
    {
        this.input = input;
    }

    /**
     * Gets the input.
     * 
     * @return the input
     */
    public InputConfig getInput()
    {
        return input;
    }

    /**
     * Adds an input dataset.
     * 
     * @param inputDataset
     *            the input dataset
     */
    public void addInputDataset(DatasetConfig inputDataset)
    {
        // Throws NullPointerException for a null dataset.
        this.inputDatasets.put(inputDataset.getName(), inputDataset);
    }

    /**
     * Gets the input datasets.
     * 
     * @return the input datasets
     */
    public Map<String, DatasetConfig> getInputDatasets()
    {
        return inputDatasets;
    }

    /**
     * Gets the input dataset by name.
     * 
     * @param inputDatasetName
     *            the name of the wanted input dataset
     * @return the input dataset
     */
    public DatasetConfig getInputDataset(String inputDatasetName)
    {
        return this.inputDatasets.get(inputDatasetName);
    }

    /**
     * Sets the modules list.
     * 
     * @param modulesList
     *            the new modules list
     * @throws WorkflowException
     */
    public void setModulesList(List<ModuleConfig> modulesList) throws WorkflowException
    {
        // Replaces the list only; the modules map keeps whatever addModule() put in it until
        // init() runs again.
        this.modulesList = modulesList;
    }

    /**
     * Returns the modules list as an ordered list.
     * 
     * @return the modules list
     */
    public List<ModuleConfig> getModulesList()
    {
        return this.modulesList;
    }

    /**
     * Adds the module.
     * 
     * @param module
     *            the module
     * @throws WorkflowException
     *             if a module with the same name already exists or the module is not valid
     */
    public void addModule(ModuleConfig module) throws WorkflowException
    {
        // Duplicate check happens before validation, so a duplicate name is reported even if the
        // module is also invalid.
        if (this.modules.containsKey(module.getName()))
        {
            operationLogger
                    .error(
                            "Error while reading in workflow description file: the module with name '{}' exists more than once. Please, check that the module names in a workflow are unique.",
                            module.getName());
            throw new WorkflowException(
                    "Error while reading in workflow description file: the module with name '" + module.getName()
                            + "' exists more than once. Please, check that the module names in a workflow are unique.");
        }
        if (!module.isValid())
        {
            operationLogger
                    .error(
                            "Error while reading in workflow description file: the module with name '{}' doesn't have all the neccessary parameters for parallel execution.",
                            module.getName());
            throw new WorkflowException("Error while reading in workflow description file: the module with name "
                    + module.getName() + " doesn't have all the neccessary parameters for parallel execution.");
        }
        // Must run before the module is stored, because hasChildren() and validation later read
        // its input dataset names.
        module.setInputDatasetNames();
        this.modules.put(module.getName(), module);
    }

    /**
     * Gets the modules.
     * 
     * @return the modules
     */
    public Map<String, ModuleConfig> getModules()
    {
        return modules;
    }
    
    /**
     * Gets a specific module by name.
     * 
     * @param moduleName
     *            the module name
     * @return the module
     */
    public ModuleConfig getModule(String moduleName)
    {
        return this.modules.get(moduleName);
    }

    /**
     * Gets the count of modules.
     * 
     * @return the count of modules
     */
    public int getCountOfModules()
    {
        return getModules().size();
    }
    
    /**
     * Gets the module to which output dataset with a given name belongs.
     * 
     * @param outputDatasetName
     *            the output dataset name
     * @return the output dataset module
     */
    public ModuleConfig getOutputDatasetModule(String outputDatasetName) throws WorkflowException
    {
        // The first call freezes the mapping; it may also throw if two modules declare the same
        // output dataset name.
        setOutputDatasetModules();
        return this.outputDatasetModules.get(outputDatasetName);
    }
    
    
    /**
     * Validates the output datasets for the workflow. The rule is that each module/node must have at least one relevant (output)dataset or at least one
     * children module (with relevant or irrelevant outputs).
     */
    public void validateOutputDatasets() throws WorkflowException
    {
        // Building the mapping first makes a duplicate output name fail before the relevance check
        // runs.
        setOutputDatasetModules();

        for (ModuleConfig m : getModules().values())
        {
            checkRelevantResults(m);
        }
    }


    /**
     * Checks if a given module has at least one relevant output or at least one (dependent) children module.
     * @param m
     *            current module
     * @throws WorkflowException
     *             if the current module doesn't have at least one relevant output and at least (dependent) children module (with relevant or irrelevant
     *             outputs)
     */
    private void checkRelevantResults(ModuleConfig m) throws WorkflowException
    {
        // A module with a consumer passes regardless of its outputs; only leaf modules need a
        // relevant output. A leaf with no outputs at all fails.
        if (!hasChildren(m))
        {
            boolean relevant = false;
            for (DatasetConfig d : m.getOutputDatasets())
            {
                if (d.isRelevant())
                {
                    relevant = true;
                    break;
                }
            }

            if (!relevant)
            {
                throw new WorkflowException("Module " + m.getName() + " doesn't have a relevant output, neither a dependent child-module.");
            }
        }
    }

    /**
     * Checks if a given module has children (which depend on it).
     */
    private boolean hasChildren(ModuleConfig module)
    {
        for (ModuleConfig m : this.getModules().values())
        {
            // Skipping the module itself means a module consuming its own output does not count as
            // having a child.
            if (module.getName().equals(m.getName()))
            {
                continue;
            }
            
            for (String dsName : m.getInputDatasetNames())
            {
                // Quadratic in modules times inputs; fine for workflow-sized graphs.
                if (module.getOutputDatasetsNamed().containsKey(dsName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates all the input datasets in the command line arg list if they have an equivalent output dataset in the whole workflow.
     */
    public void validateArgDatasets() throws WorkflowException
    {
        setOutputDatasetModules();

        for (ModuleConfig moduleConfig : this.modules.values())
        {
            ExecutableConfig executableConfig = moduleConfig.getExecutable();

            for (String argDatasetName : executableConfig.getDatasetNames())
            {
                // An argument dataset is accepted if it is either a workflow input or produced by
                // some module; anything else fails on the first miss.
                if( !inputDatasets.containsKey(argDatasetName) && outputDatasetModules.get(argDatasetName) == null)
                {
                    operationLogger.error(
                            "Error while validating the workflow description file: the input dataset with name '{}' in module '{}' does not have an equivalent output dataset.",
                            argDatasetName, moduleConfig.getName());
                    throw new WorkflowException("Error while validating the workflow description file: the input dataset with name '" + argDatasetName + "' in module '"
                            + moduleConfig.getName() + "' does not have an equivalent output dataset.");
                }
            }
        }

    }

    /**
     * Sets the output dataset modules.
     */
    private void setOutputDatasetModules() throws WorkflowException
    {
        // Cached after the first successful build. If a duplicate is found the partially filled
        // map is dropped, so a later call finds the duplicate again.
        if (outputDatasetModules == null)
        {
            this.outputDatasetModules = new HashMap<String, ModuleConfig>();

            for (ModuleConfig moduleConfig : this.modules.values())
            {
                for (String outputDatasetName : moduleConfig.getOutputDatasetsNamed().keySet())
                {
                    if (this.outputDatasetModules.containsKey(outputDatasetName))
                    {
                        operationLogger
                                .error(
                                        "Error while validating the workflow description file: the output dataset with name '{}' exists more than once. Please, check that the output dataset names in a workflow are unique.",
                                        outputDatasetName);
                        this.outputDatasetModules = null;
                        throw new WorkflowException(
                                "Error while validating the workflow description file: the output dataset with name '"
                                        + outputDatasetName
                                        + "' exists more than once. Please, check that the output dataset names in a workflow are unique.");
                    }

                    this.outputDatasetModules.put(outputDatasetName, moduleConfig);
                }
            }
        }
    }

    /**
     * Sets the reference to the workflow config for each module config.
     */
    public void setWorkflowConfig()
    {
        for (ModuleConfig moduleConfig : this.modules.values())
        {
            moduleConfig.setWorkflowConfig(this);
        }
    }

    
    /**
     * Sets the runOn host of the enclosing workflow for all the modules which don't have a specified 'runOn' value.
     */
    public void setModulesRunOnHost()
    {
        for(ModuleConfig moduleConfig : this.modules.values())
        {
            // Module hosts are filled in place; a module with its own runOn is left untouched.
            // Must run after init(), since it walks the modules map.
            if( moduleConfig.getHosts() == null)
            {
                HostsConfig hostsConfig = new HostsConfig();
                hostsConfig.setRunOn(getRunOnHost());
                moduleConfig.setHosts(hostsConfig);
            }
            else if(moduleConfig.getHosts().getRunOn() == null)
            {
                moduleConfig.getHosts().setRunOn(getRunOnHost());
            }
        }        
    }
    
    

    /**
     * Initiates the workflow configuration object.
     */
    public void init() throws WorkflowException
    {
        // Order matters: cleanup is converted first, inputs before modules, and each item is
        // initialised before it is added, because addModule() checks validity and reads input
        // dataset names.
        setCleanup(this.cleanupValue);
        
        for (DatasetConfig inputDataset : input.getDatasets())
        {
            inputDataset.init();
            addInputDataset(inputDataset);
        }

        for (ModuleConfig module : modulesList)
        {
            module.init();
            addModule(module);
        }
    }

    public String getEmail()
    {
        return this.email;
    }

   
    /**
     * Converts the workflow config object to XML file. 
     * @param workflowFile
     *             the output XML file file
     * @throws WorkflowException
     *             if the marshalling fails
     */
    public void save(File workflowFile) throws WorkflowException
    {
        try
        {
            // A new JAXB context is created on each save; JAXB_FORMATTED_OUTPUT indents the
            // written XML.
            JAXBContext jc = JAXBContext.newInstance(WorkflowConfig.class);
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(this, workflowFile);
        }
        catch (JAXBException e)
        {
            operationLogger.error("Error while trying to create the workflow XML description file '{}' from the workflow config object.", workflowFile
                    .getAbsolutePath(), e);
            throw new WorkflowException("Error while trying to create the workflow XML description file '"
                    + workflowFile.getAbsolutePath() + "' from the workflow config object.", e);
        }
    }

}
