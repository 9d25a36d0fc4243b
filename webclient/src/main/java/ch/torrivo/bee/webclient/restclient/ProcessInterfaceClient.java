/*
 * Jersey client for the workflow daemon's "/processes" resource. It lists processes, optionally
 * filtered by email, and fetches a single process. It aborts a process with DELETE, submits a new
 * process as form-encoded fields, and reads the logs of one task. All calls are built on one
 * WebResource rooted at the processes URL; that field is transient and is left out of
 * serialization.
 */
package ch.torrivo.bee.webclient.restclient;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.rest.dto.TaskLogsDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.Serializable;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;

public class ProcessInterfaceClient implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, ProcessInterfaceClient.class);

	private final String url;
	
	// not serializable
	private transient WebResource webResource;
	
	public ProcessInterfaceClient(String baseUrl) {
		url = baseUrl + "/processes";
		webResource = Client.create().resource(url);
		log.debug("ProcessInterfaceClient created with base url: " + baseUrl);
	}
	
	public WorkflowDTO[] getProcesses() {
		return webResource.accept("application/json").get(WorkflowDTO[].class);
	}
	
	public WorkflowDTO[] getProcesses(String email) {
		// Adds "?email=..." to the request so the server can filter the list.
		return webResource.queryParam("email", email).accept("application/json").get(WorkflowDTO[].class);
	}

	public WorkflowDTO getProcess(String processId) {
		WebResource processWebResource = webResource.path("/"+ processId);
		return processWebResource.accept("application/json").get(WorkflowDTO.class);
	}
	
	public boolean abort(String processId) {
		WebResource processWebResource = webResource.path("/"+ processId);
		try {
			// Returns true only when the body is exactly "Success". A non-success HTTP status
			// raises UniformInterfaceException, which is logged and gives false.
			String resp = processWebResource.delete(String.class);
			return resp.equals("Success");
		} catch (UniformInterfaceException e) {
			log.error("Abort failed", e);
		}
		return false;
	}
	
	public String submit(MultivaluedMap<String, String> formParams) {
		// Returns the plain-text response body; ProcessingController treats it as the new process
		// id.
		return webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.TEXT_PLAIN_TYPE)
			      .post(String.class, formParams);
	}
	
	public TaskLogsDTO getLog(String processId, String moduleName, String taskId) {
		// Example: process "p1", module "m", task "t" requests "/processes/p1/m/t".
		WebResource processWebResource = webResource.path("/" + processId + "/" + moduleName + "/" + taskId);
		return processWebResource.get(TaskLogsDTO.class);
	}

	
}
