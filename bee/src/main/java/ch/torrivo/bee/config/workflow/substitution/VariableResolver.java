package ch.torrivo.bee.config.workflow.substitution;

import ch.torrivo.bee.config.workflow.Config;
import ch.torrivo.bee.exceptions.WorkflowException;

import java.util.Map;

/**
 * 
 * Defines the class which collects all the variables, which can be discovered at the moment.
 *
 */
public interface VariableResolver
{
    /**
     * Together these form the placeholder syntax ${name}, as produced by getDefaultValue().
     */
    final char VARIABLE_MARKER = '$';
    final char VARIABLE_START = '{'; 
    final char VARIABLE_END = '}'; 
    
    // Defines well-known predefined variable names
    final String MODULE_VERSION = "module.version";
    final String MODULE_LOG_STDOUT = "module.log_stdout";
    final String MODULE_LOG_STDERR = "module.log_stderr";
    final String TASK_LOG_STDOUT  = "task.log_stdout";
    final String TASK_LOG_STDERR  = "task.log_stderr";
    final String BEE_INDEXER_START_INDEX  = "bee_indexer.start_index";
    final String BEE_INDEXER_END_INDEX  = "bee_indexer.end_index";
    final String WORKFLOW_ID  = "workflow.id";
    
    
    /**
     * Adds the given list of name-value pairs to the collection of variables.
     * @param variables
     *                  variables list to be added
     */
    void addVariables(Map<String, Object> variables);

    /**
     * Resolves having in hand the experiment context all the variables, which concern the current object.
     * 
     * @param config
     *            the target object whose data will be replaced
     * @throws WorkflowException 
     */
    void resolve(Config  config) throws WorkflowException;

    /**
     * Gets the value of the given variable name, if available in the registry (or in the associated registries). 
     * @param name
     *             the given variable name to get the value for
     * @return the variable value
     */
    String getValue(String name);

    /**
     * Gets the default variable name value: ${name-of-the-variable}
     * @param name
     *             the given variable name 
     * @return the variable value
     */
    String getDefaultValue(String name);
}
