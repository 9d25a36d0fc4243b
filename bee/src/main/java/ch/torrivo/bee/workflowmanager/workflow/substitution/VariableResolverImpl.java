package ch.torrivo.bee.workflowmanager.workflow.substitution;

import ch.torrivo.bee.config.workflow.Config;
import ch.torrivo.bee.config.workflow.ExecutableConfig;
import ch.torrivo.bee.config.workflow.ModuleConfig;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;

/**
 * <p>Resolves variables in module configurations, such as the module version
 * within the executable path.</p>
 * 
 * <p>A variable should be specified as ${variable.name}, that is:
 * the same as the shell decorates its environment variables.</p>
 */
public class VariableResolverImpl implements VariableResolver
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION, VariableResolverImpl.class);
    
    /**
     * Variable keys names
     */
    private static final String CONFIG_EXTRAS_DIR  = "config.extras_dir";

    /**
     * Stores all variables to replace. It is prepopulated with the extras directory.
     */
    private final Map<String, Object> variables = new HashMap<String, Object>();

    
    // CONSTRUCTION METHODS
    
    /**
     * Constructor that sets the default values for the most common variables.
     * @param extrasDir the value of the extras directory variable
     */
    public VariableResolverImpl(String extrasDir)
    {
        // The extras directory is set first, so addVariables can overwrite it with a key of the
        // same name.
        variables.put(CONFIG_EXTRAS_DIR, extrasDir);
    }

    
    /**
     * Inserts variables that will be later used for value substitution.
     * 
     * <p>It overrides the variables keys and values if required.</p>
     * 
     * @param variablesToAdd a map of variables that will be added
     */
    public void addVariables(Map<String, Object> variablesToAdd)
    {
        if (variablesToAdd == null) {return;}
    
        for (String key : variablesToAdd.keySet())
        {
            // A later value for the same key replaces the earlier one.
            variables.put(key, variablesToAdd.get(key));
        }
    }

    
    // VARIABLE REPLACEMENT

    public String getValue(final String name)
    {
        // A value that is not a String makes this cast throw ClassCastException; a missing name
        // gives null.
        return (String) variables.get(name);
    }

    @Override
    public String getDefaultValue(final String name)
    {
        // Builds the placeholder text for a name, for example "module.version" gives
        // "${module.version}".
        return "${" + name + "}";

    }

    @Override
    public void resolve(Config config) throws WorkflowException
    {
        if (config instanceof ModuleConfig)
        {
            ExecutableConfig executableConfig = ((ModuleConfig)config).getExecutable();
            //  Check if the path contains variables to be substituted, otherwise it is skipped.
            if (executableConfig.getPath().contains("$"))
            {
                String moduleVersion = getModuleVersion((ModuleConfig)config);
                executableConfig.setPath(prepareExecutablePath(executableConfig, moduleVersion));
                ((ModuleConfig)config).setVersion(moduleVersion); //Resolve the version as well. 
            }
        }
    }
    
    /**
     * Build the path of the executable in order to perform version resolution.
     * 
     * <p>The module version variable in the path is replaced by the resolved version.</p>
     */
    private String prepareExecutablePath(ExecutableConfig executableConfig, String moduleVersion) throws WorkflowException
    {
        try
        {
            // Only the ${module.version} placeholder is replaced here; any other variable in the
            // path stays as written.
            FileObject executableFile =  FileUtils.resolvePath(executableConfig.getPath().replace(getDefaultValue("module.version"), moduleVersion));
            
            return executableFile.getName().getPath();
        }
        catch (FileSystemException e)
        {
            throw new WorkflowException("Failed to prepare the path of the executable: ", e);
        }
    }
    
    /**
     * Gets the module version.
     * 
     * It looks for directories in and takes the latest version among those that fits the version specification. If no directory exists,
     * the path does not exist or no suitable version exists then an exception is thrown. It assumes that error detection has been performed
     * elsewhere so it will use the path as it is even if it does not make sense.
     * 
     * @param moduleConfig the configuration of the module whose version is resolved
     * @return the resolved version
     * @throws WorkflowException
     */
    private String getModuleVersion(ModuleConfig moduleConfig) throws WorkflowException
    {
        String executablePath = moduleConfig.getExecutable().getPath();
        try
        {
            
            // The path is cut at the first "$", so "/opt/tool-${module.version}/bin" gives
            // "/opt/tool-", whose parent is searched for entries that start with "tool-".
            FileObject pathPrefix = FileUtils.resolvePath(executablePath.substring(0, executablePath.indexOf('$')));
            
            FileObject parentDir =  FileUtils.resolvePath(pathPrefix.getParent().toString());
            

            String baseNamePrefix = pathPrefix.getName().getBaseName();
            operationLogger.debug("Parent dir: " + parentDir + " regex: " + baseNamePrefix + ".*");
            
            FileObject[] matchingFiles = FileUtils.getFilesFromDirectoryMatchingRegex(Pattern.quote(baseNamePrefix) + ".*", 
                                                                                      parentDir, true );
                
            if (matchingFiles.length > 0)
            {
                List<Version> versions = new ArrayList<Version>(matchingFiles.length);
                for (FileObject matchingFile : matchingFiles)
                {
                    try
                    {
                        operationLogger.debug("Checking: " + matchingFile.getName().getBaseName() + " start path: " + baseNamePrefix);
                        // The prefix is matched literally, also when it holds characters such as
                        // "." or "+".
                        Version version = new Version(matchingFile.getName().getBaseName().replaceFirst(Pattern.quote(baseNamePrefix), ""));
                        // The configured version is used as a regular expression against the
                        // trimmed form, for example "1\.2\..*" matches "01.2.3" trimmed to
                        // "1.2.3".
                        if (version.getTrimmed().matches(moduleConfig.getVersion()))
                        {
                            versions.add(version);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Entries that cannot be parsed are skipped, so one odd directory does not
                        // stop the resolution.
                        operationLogger.warn("The file {} does not comply with the version specifications: having three parts separated by periods (major, minor, patch) and being numbers.", matchingFile);
                    }
                }
                
                if (versions.isEmpty())
                {
                    throw new WorkflowException("Error: No matcing version was found for '" + executablePath + "'.");
                }
                // The highest version is chosen, but its untrimmed name is returned so that it
                // matches the real directory, for example "01.2.3".
                return Collections.max(versions).getOriginal();
            }
            else
            {
                throw new WorkflowException("No directory has been found for module '" + moduleConfig.getName() + 
                        "' in path '" + pathPrefix.getParent() + "'."); 
            }
        }
        catch (IOException e)
        {
            throw new WorkflowException("Error with module executable path '" + executablePath + "'.", e);
        }
    }
    
    
}
