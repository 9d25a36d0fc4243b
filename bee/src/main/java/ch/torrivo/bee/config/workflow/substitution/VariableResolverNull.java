/*
 * Implements the resolver as a no-op: resolve and addVariables do nothing, and both lookups return
 * the given name, so no placeholder syntax is produced.
 */
package ch.torrivo.bee.config.workflow.substitution;

import ch.torrivo.bee.config.workflow.Config;

import java.util.Map;

public class VariableResolverNull implements VariableResolver
{

    @Override
    public void resolve(Config  config)
    {
    }

    @Override
    public String getDefaultValue(String name)
    {
        return name;
    }

    @Override
    public void addVariables(Map<String, Object> variables)
    {
    }

    @Override
    public String getValue(String name)
    {
        return name;
    }

}
