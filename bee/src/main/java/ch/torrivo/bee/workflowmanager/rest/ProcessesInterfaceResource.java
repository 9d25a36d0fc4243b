/*
 * Exposes workflow processes as a JAX-RS resource under /processes, guarded by the user
 * authentication filter. It lists processes, with optional input-dataset and e-mail filters. It
 * also looks up a single process or a task's logs, reports the running count, submits and aborts.
 * A form submission supplies either inline workflow text or a storage dataset ID, plus
 * "api."-prefixed variables. The number of distinct ${api....} placeholders in the workflow must
 * equal the number of submitted variables before WorkflowStarter builds the workflow and
 * WorkflowManager runs it. All process state lives in the injected WorkflowManager, and the
 * resource keeps only the injected references and static constants.
 */
package ch.torrivo.bee.workflowmanager.rest;

import ch.torrivo.bee.config.workflow.DatasetConfig;
import ch.torrivo.bee.exceptions.RestInterfaceException;
import ch.torrivo.bee.exceptions.ValidationErrorException;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.util.FileUtils;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.WorkflowManager;
import ch.torrivo.bee.workflowmanager.WorkflowStarter;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetImpl;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.rest.auth.UserAuthenticationResourceFilter;
import ch.torrivo.bee.workflowmanager.rest.dto.TaskLogsDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;
import ch.torrivo.bee.workflowmanager.rest.dtobuilders.WorkflowDTOBuilder;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;

import com.sun.jersey.spi.container.ResourceFilters;

/**
 * Interface used to submit/abort processes (requests to do complex operations
 * using different modules) and get information about their state.
 */
@Path("/processes")
@ResourceFilters(UserAuthenticationResourceFilter.class)
public class ProcessesInterfaceResource
{
    private static final Logger applicationLogger = LoggerCreator
            .getLogger(LoggerFunction.APPLICATION, ProcessesInterfaceResource.class);

    /**
     * This constant defines how the variables in the workflow file should start
     * so they can be identified among all the possible variables and can be
     * replaced with corresponding values from the HTTP message.
     */
    private static final String SUPPORTED_VARIABLE_TYPE = "api.";

    /**
     * Matches "${api." followed by any characters other than '}' and then a closing brace, for
     * example "${api.input}". Because countSupportedVariables scans line by line, a placeholder
     * broken across two lines is never matched.
     */
    private static final Pattern WORKFLOW_VARIABLE_PATTERN = Pattern.compile("\\$\\{" + SUPPORTED_VARIABLE_TYPE
            + "[^}]*\\}");

    @Context
    WorkflowManager workflowManager;

    @Context
    WorkflowStarter workflowStarter;

    /**
     * The two filters are applied one after the other, so giving both inputId and email keeps only
     * workflows that match both. Giving neither returns every workflow the manager holds. The
     * result is sorted by ID.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<WorkflowDTO> getProcesses(@QueryParam("inputId") String inputDatasetId,
            @QueryParam("email") String email)
    {
        applicationLogger.debug("GET on processes");
        Collection<Workflow> workflows = workflowManager.getWorkflows().values();

        if (inputDatasetId != null)
        {
            // filter for input datasets
            workflows = filterByInput(inputDatasetId, workflows);
        }

        if (email != null)
        {
            // filter for e-mail
            workflows = filterByEmail(email, workflows);
        }

        // DTOs are built before sorting because the comparator works on DTO IDs, not on workflows.
        List<WorkflowDTO> processes = createDTOs(workflows);
        sortProcessesAccordingSubmissionTime(processes);
        return processes;
    }

    /**
     * Will create the WorkflowDTO objects.
     * 
     * @param workflows
     */
    List<WorkflowDTO> createDTOs(Collection<Workflow> workflows)
    {
        List<WorkflowDTO> processes = new ArrayList<WorkflowDTO>();

        for (Workflow w : workflows)
        {
            processes.add(new WorkflowDTOBuilder(w).build());
        }
        return processes;
    }

    /**
     * Will sort the given list of processes according their submission time.
     * Currently we sort the list on basis of the IDs.
     * 
     */
    private void sortProcessesAccordingSubmissionTime(List<WorkflowDTO> processes)
    {
        // String comparison of IDs gives lexicographic order, so "10" sorts before "9"; a null ID
        // would make compareTo throw.
        Collections.sort(processes, new Comparator<WorkflowDTO>()
            {
                @Override
                public int compare(WorkflowDTO o1, WorkflowDTO o2)
                {
                    return o1.getId().compareTo(o2.getId());
                }
            });
    }

    /**
     * Will filter out the processes that don't contain the given dataset as
     * input.
     * 
     * @param inputDatasetId
     * @param workflows
     */
    private List<Workflow> filterByInput(String inputDatasetId, Collection<Workflow> workflows)
    {
        ArrayList<Workflow> filteredWorkflows = new ArrayList<Workflow>();

        for (Workflow w : workflows)
        {
            for (Dataset d : w.getInputDatasets())
            {
                if (d.getId().equals(inputDatasetId))
                {
                    filteredWorkflows.add(w);
                    // Stops at the first matching dataset, so a workflow is added once even if the
                    // same dataset ID appears among its inputs more than once.
                    break;
                }
            }
        }

        return filteredWorkflows;
    }

    /**
     * Will filter out the processes whose notification e-mail address differs
     * from the given one.
     * 
     * @param email
     * @param workflows
     */
    private List<Workflow> filterByEmail(String email, Collection<Workflow> workflows)
    {
        ArrayList<Workflow> filteredWorkflows = new ArrayList<Workflow>();

        for (Workflow w : workflows)
        {
            // Calling equals on the non-null request value means workflows whose notification
            // address is null are simply excluded instead of throwing.
            if (email.equals(w.getNotificationEmailAddress()))
            {
                filteredWorkflows.add(w);
            }
        }

        return filteredWorkflows;
    }

    @GET
    @Path("/{processID}")
    @Produces(MediaType.APPLICATION_JSON)
    public WorkflowDTO getProcess(@PathParam("processID") String id)
    {
        applicationLogger.debug("Get info from process - " + id);

        // An unknown process ID becomes a 404 through RestInterfaceException rather than a null
        // body.
        if (workflowManager.getWorkflow(id) == null)
        {
            throw new RestInterfaceException(Status.NOT_FOUND, "There's no workflow with id " + id);
        }

        return new WorkflowDTOBuilder(workflowManager.getWorkflow(id)).build();
    }

    /**
     * Resolves process, then module by name, then task by the job ID of one of its real tasks;
     * each missing level yields a 404 naming what was not found.
     */
    @GET
    @Path("/{processID}/{moduleName}/{jobId}")
    @Produces(MediaType.APPLICATION_JSON)
    public TaskLogsDTO getProcess(@PathParam("processID") String id, @PathParam("moduleName") String moduleName,
            @PathParam("jobId") String jobId)
    {
        applicationLogger.debug("Get info from task - " + jobId + " executed by " + id + "/" + moduleName);

        Workflow workflow = workflowManager.getWorkflow(id);
        if (workflow == null)
        {
            throw new RestInterfaceException(Status.NOT_FOUND, "There's no workflow with id " + id);
        }

        Module module = null;
        // There is no break, so if two modules share a name the last one in getAllModules order is
        // used.
        for (Module m : workflow.getAllModules())
        {
            if (m.getName().equals(moduleName))
            {
                module = m;
            }
        }
        if (module == null)
        {
            throw new RestInterfaceException(Status.NOT_FOUND, "There's no module with name " + moduleName);
        }

        // Keeps the outer task whose real tasks include the job ID, not the real task itself;
        // fetchLogs looks the real task up again. Without a break, the last match wins.
        Task task = null;
        for (Task t : module.getTasks())
        {
            for (Task rt : t.getRealTasks())
            {
                // Real tasks that have no job ID yet are skipped, so they can never match.
                if (rt.getJobId() != null && rt.getJobId().equals(jobId))
                {
                    task = t;
                }
            }
        }

        if (task == null)
        {
            throw new RestInterfaceException(Status.NOT_FOUND, "There's no task with id " + jobId);
        }

        TaskLogsDTO dto = new TaskLogsDTO();
        dto.setId(jobId);

        // A cleaned-up module or a task without logs returns a normal response with
        // available=false and no log text, not an error.
        if (module.isCleanedUp() || !task.isLogAvailable())
        {
            dto.setAvailable(false);
            return dto;
        }
        else
        {
            try
            {
                fetchLogs(task, dto);
            }
            catch (IOException e)
            {
                applicationLogger.error("Couldn't fetch the log files", e);
                // Any read failure on the log files is reported to the client as 404 with the job
                // ID.
                throw new RestInterfaceException(Status.NOT_FOUND, "Log files couldn't be fetched for task " + jobId);
            }
            return dto;
        }
    }

    /**
     * Will fill the DTO object with log corresponding to task.
     * 
     * @param dto
     * @throws IOException
     */
    private void fetchLogs(Task task, TaskLogsDTO dto) throws IOException
    {
        Task realTask = null;
        for (Task t : task.getRealTasks())
        {
            if (t.getJobId() != null && t.getJobId().equals(dto.getId()))
            {
                realTask = t;
            }
        }

        if (realTask.getState().isValidationDone())
        {
            dto.setStdErr(FileUtils.getStringContentFromFile(task.getExecutable().getStdErrFile()));
            dto.setStdOut(FileUtils.getStringContentFromFile(task.getExecutable().getStdOutFile()));
        }
        else if (realTask.getState().isFailed())
        {
            dto.setStdErr(FileUtils.getStringContentFromFile(realTask.getExecutable().getStdErrFile()));
            dto.setStdOut(FileUtils.getStringContentFromFile(realTask.getExecutable().getStdOutFile()));
        }

        dto.setAvailable(true);
    }

    @GET
    @Path("/countRunningProcesses")
    @Produces(MediaType.TEXT_PLAIN)
    public String getCountRunningProcesses()
    {
        applicationLogger.debug("Currently {} process(es) running.", workflowManager.getRunningWorkflows().size());

        // Returned as plain text, for example "3" when three workflows are running.
        return Integer.toString(workflowManager.getRunningWorkflows().size());
    }

    /**
     * Takes the raw request body as the workflow description and passes null variables. This path
     * skips the placeholder count check made by the form variant. A WorkflowException becomes 400
     * with its message; on success the new process ID is returned as plain text.
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String submit(String processRequest)
    {
        applicationLogger.debug("POST on processes: [" + processRequest + "]");

        // getBytes() without an argument encodes with the platform default charset.
        InputStream workflowInputStream = new ByteArrayInputStream(processRequest.getBytes());

        try
        {
            // Create workflow object
            Workflow workflow = workflowStarter.createWorkflow(workflowInputStream, null);
            workflowManager.submit(workflow);
            return workflow.getProcessId();
        }
        catch (WorkflowException e)
        {
            applicationLogger.error("Workflow submission failed,", e);
            throw new RestInterfaceException(Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Only the keys "workflow" (inline description), "workflow.id" (storage dataset ID), the
     * authentication token and "api."-prefixed variables are accepted; any other key aborts with
     * 400. Only the first value of each key is read. If both workflow and workflow.id are sent,
     * the inline text is used to build the workflow, but the placeholder count comes from
     * whichever key the loop handled last.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    public String submit(MultivaluedMap<String, String> formParams)
    {

        InputStream workflowInputStream = null;
        File workflowFile = null;
        Map<String, Object> variables = new HashMap<String, Object>();
        int submittedVariablesCount = 0;
        int workflowVariablesCount = 0;

        // Fetch from the HTTP request parameters
        for (Map.Entry<String, List<String>> entry : formParams.entrySet())
        {
            if (entry.getKey().equals("workflow"))
            {
                workflowInputStream = new ByteArrayInputStream(entry.getValue().get(0).getBytes());
                try
                {
                    // A second stream over the same text is used for counting, because the first
                    // is kept unread for createWorkflow and reading it here would exhaust it.
                    workflowVariablesCount = countSupportedVariables(new InputStreamReader(new ByteArrayInputStream(
                            entry.getValue().get(0).getBytes())));
                }
                catch (IOException e)
                {
                    applicationLogger.error("Workflow submission failed,", e);
                    throw new RestInterfaceException(Status.BAD_REQUEST, e.getMessage());
                }
                applicationLogger.debug("POST process with workflow: [" + entry.getValue().get(0) + "]");
            }
            else if (entry.getKey().equals("workflow.id"))
            {
                try
                {
                    // The dataset is fetched during the loop, before the remaining keys are
                    // checked.
                    workflowFile = createWorkflowFile(entry.getValue().get(0));
                    // the workflow's id, read by WorkflowConfigBuilder
                    variables.put(entry.getKey(), entry.getValue().get(0));
                    // countSupportedVariables closes the FileReader through its BufferedReader.
                    workflowVariablesCount = countSupportedVariables(new FileReader(workflowFile));
                }
                catch (WorkflowException | IOException e)
                {
                    applicationLogger.error("Workflow submission failed,", e);
                    throw new RestInterfaceException(Status.BAD_REQUEST, e.getMessage());
                }
                applicationLogger.debug("POST process with workflow storage dataset ID: [" + entry.getValue().get(0)
                        + "]");
            }
            else if (entry.getKey().equals(UserAuthenticationResourceFilter.TOKEN))
            {
                // the authentication token, checked by the filter
            }
            else if (entry.getKey().startsWith(SUPPORTED_VARIABLE_TYPE))
            {
                // Form keys are unique, so this counts distinct variables and can be compared with
                // the distinct placeholder count. For example, api.a and api.b against a workflow
                // using ${api.a} twice and ${api.b} once gives 2 and 2.
                submittedVariablesCount++;
                variables.put(entry.getKey(), entry.getValue().get(0));
            }
            else
            {
                applicationLogger
                        .error("The request contains the variable '{}' which is not supported. Only '{}' and variables starting with '{}' are supported.",
                                entry.getKey(), "workflow.id", SUPPORTED_VARIABLE_TYPE);
                throw new RestInterfaceException(Status.BAD_REQUEST, "Error: the request contains the variable '"
                        + entry.getKey() + "' which is not supported. Only '" + "workflow.id"
                        + "' and variables starting with '" + SUPPORTED_VARIABLE_TYPE + "' are supported.");
            }
        }
        applicationLogger.debug("POST process with variables: [" + variables + "]");

        // Check the request
        if ((workflowInputStream == null) && (workflowFile == null))
        {
            applicationLogger.error("The request does not contain any workflow.");
            throw new RestInterfaceException(Status.BAD_REQUEST, "Error: the request does not contain any workflow.");
        }
        // Only the counts are compared, not the names: submitting api.x for a workflow that uses
        // ${api.y} passes. A workflow without placeholders and a request without api. keys pass as
        // 0 equals 0.
        if (workflowVariablesCount != submittedVariablesCount)
        {
            applicationLogger
                    .error("Mismatch in the number of variables starting with {}: the request contains {} and the workflow description {}.",
                            SUPPORTED_VARIABLE_TYPE, submittedVariablesCount, workflowVariablesCount);
            throw new RestInterfaceException(Status.BAD_REQUEST,
                    "Error: mismatch in the number of variables starting with '" + SUPPORTED_VARIABLE_TYPE
                            + "': the request contains " + submittedVariablesCount
                            + " and the workflow description " + workflowVariablesCount + ".");
        }

        // Create the workflow
        try
        {
            Workflow workflow;
            // Inline workflow text takes precedence over a fetched workflow file when both were
            // supplied.
            if (workflowInputStream != null)
            {
                workflow = workflowStarter.createWorkflow(workflowInputStream, variables);
            }
            else
            {
                workflow = workflowStarter.createWorkflow(workflowFile, variables);
            }
            workflowManager.submit(workflow);
            return workflow.getProcessId();
        }
        catch (WorkflowException e)
        {
            applicationLogger.error("Error while creating a workflow object.", e);
            throw new RestInterfaceException(Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Creates the workflow file based on the provided information.
     * 
     * @param storageProviderWorkflowId The ID of the StorageProvider dataset containing the workflow file.
     * @return File the workflow file.
     * @throws WorkflowException The file can't be created since there are some errors.
     */
    public File createWorkflowFile(String storageProviderWorkflowId) throws WorkflowException
    {

        // Only null is rejected here; an empty ID is passed on to the storage provider. The method
        // builds a dataset config holding just the ID, has the storage provider fetch it, then
        // searches the dataset path for files matching the configured workflow file pattern.
        if (storageProviderWorkflowId == null)
        {
            applicationLogger.error("The workflow file not be created since the variable '{}' could not be found or it has no value.",
                    "workflow.id");
            throw new WorkflowException(
                    "The workflow file could not be created since the variable 'workflow.id' could not be found or it has no value.");
        }

        DatasetConfig workflowDatasetConfig = new DatasetConfig();
        workflowDatasetConfig.setId(storageProviderWorkflowId);

        Dataset workflowDataset = new DatasetImpl(workflowDatasetConfig, null);

        // Fetch the workflow dataset from the StorageProvider
        try
        {
            SystemConfig.getInstance().getStorageProvider().fetchDataset(workflowDataset);

            // Search the workflow file among the workflow dataset
            List<java.nio.file.Path> foundFiles = FileUtils.findFiles(workflowDataset.getPath(), SystemConfig.getInstance()
                    .getWorkflowFilePattern(), true);

            // Return the workflow file. In case of several found workflow
            // files, pick the last one; a dataset without any is not valid.
            if (foundFiles.isEmpty())
            {
                // Thrown as ValidationErrorException so it shares the catch below and reaches the
                // caller as WorkflowException.
                throw new ValidationErrorException("The workflow dataset holds no workflow file.");
            }
            // The last file in the returned list order is chosen; with three matches, the one at
            // index 2.
            return new File(foundFiles.get(foundFiles.size() - 1).toString());
        }
        catch (ValidationErrorException | IOException e)
        {
            // Fetch or search IOExceptions and the empty-result case are all wrapped, with their
            // cause, into WorkflowException, which submit turns into 400.
            applicationLogger.error("The workflow dataset with ID '{}' is not valid.", storageProviderWorkflowId, e);
            throw new WorkflowException("The workflow dataset with ID '" + storageProviderWorkflowId
                 + "' is not valid.", e);
        }
    }

    /**
     * Counts the number of variables that start with {@value #SUPPORTED_VARIABLE_TYPE}
     * found in the given reader.
     * Identical variable names are counted as one occurrence of the variable.
     * 
     * @param reader representing the workflow.
     * @return The number of {@value #SUPPORTED_VARIABLE_TYPE} variables.
     */
    int countSupportedVariables(Reader reader) throws IOException
    {
        // Names are stored without "${" and "}", so repeats collapse: the line
        // "${api.a}/${api.a}-${api.b}" yields {api.a, api.b} and a count of 2.
        HashSet<String> variables = new HashSet<String>();
        String line;
        BufferedReader bufferedReader;

        try
        {
            bufferedReader = new BufferedReader(reader);
            while ((line = bufferedReader.readLine()) != null)
            {
                Matcher matcher = WORKFLOW_VARIABLE_PATTERN.matcher(line);
                while (matcher.find())
                {
                    // Strip from "${" and "}"
                    variables.add(line.substring(matcher.start() + 2, matcher.end() - 1));
                }
            }
            // Closing the BufferedReader also closes the reader it wraps, so callers do not close
            // it themselves.
            bufferedReader.close();
        }
        catch (IOException e)
        {
            applicationLogger.error("Error occurred while reading the character stream.",e);
            throw e;
        }
        return variables.size();
    }

    @DELETE
    @Path("/{processID}")
    @Produces(MediaType.TEXT_PLAIN)
    public String abort(@PathParam("processID") String id)
    {
        applicationLogger.debug("Abort process - " + id);

        // Both outcomes return HTTP success with a plain-text body, so clients must read "Success"
        // or "Failed" rather than the status code.
        if (workflowManager.abort(id))
        {
            return "Success";
        }
        else
        {
            // Couldn't be aborted
            return "Failed";
        }
    }

}
