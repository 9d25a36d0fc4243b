/*
 * Resolves workflow variables from fixed data: a map starts with the extras directory under its
 * own key and takes any added variables. resolve acts only on module configs, where the
 * module-version placeholder in the executable path is replaced by a hard-coded version that is
 * also stored on the module.
 */
package ch.torrivo.bee.config.workflow.substitution;

import ch.torrivo.bee.config.workflow.Config;
import ch.torrivo.bee.config.workflow.ExecutableConfig;
import ch.torrivo.bee.config.workflow.ModuleConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Mock implementation of the {@link VariableResolver} interface which resolves the module version
 * to a hard-coded value.
 */
public class MockVariableResolver implements VariableResolver
{

    private static final String CONFIG_EXTRAS_DIR = "config.extras_dir";
    private final Map<String, Object> variables;

    public MockVariableResolver(String extrasDir)
    {
        variables = new HashMap<String, Object>();
        variables.put(CONFIG_EXTRAS_DIR, extrasDir);
    }

    @Override
    public void addVariables(Map<String, Object> variablesToAdd)
    {
        if (variablesToAdd == null)
            return;
        
        for (String key : variablesToAdd.keySet())
        {
            // A later value for an existing key replaces the earlier one, including the seeded
            // extras directory entry.
            this.variables.put(key, variablesToAdd.get(key));
        }
    }

    @Override
    public String getValue(String name)
    {
        // Returns null for an unknown name; a non-String value stored through addVariables makes
        // this cast throw ClassCastException.
        return (String)variables.get(name);
    }

    @Override
    public String getDefaultValue(String name)
    {
        // With the interface constants, MODULE_VERSION becomes the literal text ${module.version}.
        return VARIABLE_MARKER + Character.toString(VARIABLE_START) + name + Character.toString(VARIABLE_END);
    }

    @Override
    public void resolve(Config config)
    {
        // Any other Config type is left as it is.
        if(config instanceof ModuleConfig)
        {
            ExecutableConfig executableConfig = ((ModuleConfig)config).getExecutable();
            String moduleVersion = getModuleVersion((ModuleConfig)config);
            // Every occurrence is replaced, so /opt/m/${module.version}/run becomes
            // /opt/m/001.000.000/run.
            executableConfig.setPath(executableConfig.getPath().replace(getDefaultValue(MODULE_VERSION), moduleVersion) );
            ((ModuleConfig)config).setVersion(moduleVersion);
        }
    }

    
    /**
     * Gets a mock module version.
     * @param moduleConfig
     *          the given module
     * @return the hard-coded version
     */
    private String getModuleVersion(ModuleConfig moduleConfig)
    {
        // Every module receives this same version.
        return "001.000.000";
    }

}
