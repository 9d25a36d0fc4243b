package ch.torrivo.bee.config;

import ch.torrivo.bee.config.workflow.WorkflowConfig;
import ch.torrivo.bee.config.workflow.substitution.VariableResolver;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Turns a workflow XML description into a validated WorkflowConfig, replacing percent-delimited
 * variables before the XML is parsed.
 */
public class WorkflowConfigBuilder
{

    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, WorkflowConfigBuilder.class);

    private static final String DEFAULT_XSD_FILE = "/workflow.xsd";

    private final VariableResolver variableResolver;

    public WorkflowConfigBuilder(VariableResolver variableResolver)
    {
        this.variableResolver = variableResolver;
    }

    /**
     * Reads the content of the file passed as argument and returns a config object. The workflow name is taken from
     * the file name without its extension.
     * 
     * @param workflowDescriptionFile the workflow file, could not be <code>null</code> and the file must exist
     * @param variables a map to use it to replace all occurrences of keys surrounded by percent signs with their
     *        corresponding values
     * @return a {@link WorkflowConfig} object that contains the workflow configuration, never returns null
     * @throws WorkflowException if the file can not be found or the workflow description is invalid
     */
    public WorkflowConfig createWorkflowConfig(File workflowDescriptionFile, Map<String, Object> variables)
            throws WorkflowException
    {
        try
        {
            // Strips only the last extension, e.g. "align.v2.xml" gives "align.v2"; a name without
            // a dot is used whole.
            int extensionIndex = workflowDescriptionFile.getName().lastIndexOf('.');
            String workflowFileName =
                    extensionIndex < 0 ? workflowDescriptionFile.getName() : workflowDescriptionFile.getName()
                            .substring(0, extensionIndex);
            // The stream opened here is closed once the config is built.
            try (FileInputStream workflowInputStream = new FileInputStream(workflowDescriptionFile))
            {
                return createWorkflowConfig(workflowInputStream, variables, workflowFileName);
            }
        } catch (IOException e)
        {
            operationLogger.error(
                    "Error while trying to parse the workflow XML description for workflow file '{}'.",
                    workflowDescriptionFile.getAbsolutePath(), e);
            throw new WorkflowException("Error while trying to parse the workflow XML description for "
                    + "workflow file " + workflowDescriptionFile.getAbsolutePath() + ".", e);
        }
    }

    /**
     * Reads from the input stream passed as argument and returns a config object.
     * 
     * @param workflowInputStream the input stream holding the workflow XML description
     * @param variables a map to use it to replace all occurrences of keys surrounded by percent signs with their
     *        corresponding values
     * @param workflowName The workflow name that will be read in the Workflow XML file. If this is provided through
     *        this parameter then the name is used regardless of whether it is filled in the XML file.
     * @return a {@link WorkflowConfig} object that contains the workflow configuration, never returns null
     * @throws WorkflowException if the schema is missing, the description can not be parsed or no workflow name is
     *         available
     */
    public WorkflowConfig createWorkflowConfig(InputStream workflowInputStream, Map<String, Object> variables,
            String workflowName) throws WorkflowException
    {
        WorkflowConfig workflowConfig;
        // The schema is loaded from the classpath root; without it nothing is parsed, so this
        // check runs before any variables are added.
        URL schemaURL = WorkflowConfigBuilder.class.getResource(DEFAULT_XSD_FILE);
        if (schemaURL == null)
        {
            operationLogger.error("The schema file '{}' could not be found in the classpath.", DEFAULT_XSD_FILE);
            throw new WorkflowException("The schema file '" + DEFAULT_XSD_FILE
                    + "' could not be found in the classpath.");
        }

        // Variables must reach the resolver before the reader is built, because substitution
        // happens on the raw text as it streams into the parser.
        variableResolver.addVariables(variables);

        try
        {
            JAXBContext jc = JAXBContext.newInstance(WorkflowConfig.class);
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // Schema validation runs during unmarshalling, so an invalid document ends as a
            // WorkflowException rather than a partly filled config.
            unmarshaller.setSchema(schemaFactory.newSchema(schemaURL));
            // Parse without DTDs and external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader =
                    inputFactory.createXMLStreamReader(new TokenReplacingReader(
                            new InputStreamReader(workflowInputStream), variableResolver));
            workflowConfig = (WorkflowConfig) unmarshaller.unmarshal(xmlReader);
        } catch (JAXBException | SAXException | XMLStreamException e)
        {
            operationLogger.error(
                    "Error while trying to parse the workflow XML description for workflow file.", e);
            // The schema violation itself is held as the linked exception of a JAXBException.
            Throwable reason = e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null
                    ? ((JAXBException) e).getLinkedException() : e;
            throw new WorkflowException("Error while trying to parse the workflow XML description "
                    + "for workflow file: " + reason.getMessage(), e);
        }

        // A non-empty name passed in always overrides the XML name attribute; the XML name is only
        // a fallback.
        if (workflowName != null && false == workflowName.isEmpty())
        {
            workflowConfig.setName(workflowName);
        } else if (workflowConfig.getName() == null || workflowConfig.getName().isEmpty())
        {
            throw new WorkflowException("The workflow name can not be set because both "
                    + "the workflow file name and the workflow xml attribute name "
                    + "are null or empty.");
        }

        // init() runs only after the name is settled, and before the host, link and dataset steps
        // below, which rely on its converted values.
        workflowConfig.init();

        if (variables != null)
        {
            // A missing "workflow.id" entry sets the id to null; a non-String value throws
            // ClassCastException.
            workflowConfig.setId((String) variables.get("workflow.id"));
        }

        workflowConfig.setModulesRunOnHost();
        workflowConfig.setWorkflowConfig();
        workflowConfig.validateOutputDatasets();
        workflowConfig.validateArgDatasets();

        return workflowConfig;
    }

}
