package ch.torrivo.bee.webclient.service.workflow;

import ch.torrivo.bee.config.WorkflowConfigBuilder;
import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.config.workflow.WorkflowConfig;
import ch.torrivo.bee.config.workflow.substitution.MockVariableResolver;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.model.DatasetInputBean;
import ch.torrivo.bee.webclient.model.WorkflowBean;
import ch.torrivo.bee.webclient.service.InputAccess;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Class for setting up beans for all input datasets
 */
public class InputBeanBuilder
{
    private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, InputBeanBuilder.class);

    private final InputStream inp;

    private final InputAccess inputAccess;

    private final WorkflowBean workflow;

    private static final List<String> multiSelectableDatasets = Arrays.asList("HCS_IMAGE_RAW");

    /**
     * Create an input bean builder
     * 
     * @param inp the input stream of the xml configuration
     * @param inputAccess the access to the available datasets of each type
     * @param workflow the workflow bean for passing over the email address
     */
    public InputBeanBuilder(InputStream inp, InputAccess inputAccess, WorkflowBean workflow)
    {
        super();
        this.inp = inp;
        this.inputAccess = inputAccess;
        this.workflow = workflow;
    }

    /**
     * Builds up the input beans
     * 
     * @return a list of input beans which need to be filled by the user prior to the workflow execution
     */
    public List<DatasetInputBean> build()
    {
        // The resolver is only needed to let the config parse; the values it would resolve are not
        // used for building the input beans.
        VariableResolver variableResolver = new MockVariableResolver("fake_psath");
        WorkflowConfigBuilder workflowConfigBuilder = new WorkflowConfigBuilder(variableResolver);

        ArrayList<DatasetInputBean> inputs = new ArrayList<DatasetInputBean>();

        try
        {
            WorkflowConfig workflowConfig = workflowConfigBuilder.createWorkflowConfig(inp, null, workflow.getName());
            // The email is copied onto the shared workflow bean as a side effect of building the
            // inputs.
            workflow.setEmail(workflowConfig.getEmail());
            for (DatasetConfig d : workflowConfig.getInputDatasets().values())
            {
                inputs.add(createInputBean(d));
            }
        } catch (WorkflowException e)
        {
            // A parse failure is logged, not rethrown, so the caller gets an empty or partly
            // filled list. Beans added before the failure stay in it.
            log.error("Failed to process the workflow input stream", e);
        }

        return inputs;
    }

    /**
     * Create an Input bean for the given dataset configuration
     * 
     * @param datasetConfig the dataset configuration
     * @return the input bean based on a single dataset configuration
     */
    private DatasetInputBean createInputBean(DatasetConfig datasetConfig)
    {
        // Only types in this list allow the user to pick several datasets; every other type is
        // single-select.
        boolean multiSelection = multiSelectableDatasets.contains(datasetConfig.getType());
        List<OpenBisData> datasets = inputAccess.getDatasets(datasetConfig.getType());
        return new DatasetInputBean(datasets, datasetConfig.getName(), removeVariableMarkup(datasetConfig.getId()), datasetConfig.getType(), multiSelection);
    }

    // Strips the surrounding "${" and "}" from a variable reference
    private String removeVariableMarkup(String id)
    {
        // Only a reference wrapped in both "${" and "}" is unwrapped; anything else, including a
        // bare name or a half-marked one like "${x", comes back unchanged. A null id throws here.
        if (id.startsWith("${") && id.endsWith("}"))
        {
            // Drops the two leading characters and the closing brace, so "${sample}" (length 9)
            // becomes substring(2, 8), which is "sample".
            return id.substring(2, id.length() - 1);
        }
        return id;

    }

}
