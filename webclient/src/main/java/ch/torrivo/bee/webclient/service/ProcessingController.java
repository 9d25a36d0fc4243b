/*
 * Request-scoped JSF controller for aborting and submitting processes through the shared REST
 * client. For abort, the process id comes from the "processId" request parameter. For submit, one
 * form is posted per parameter map from SubmissionBackingBean, and each form carries the workflow
 * id. The returned ids are joined into a success message, and the user is sent to the "processes"
 * view.
 */
package ch.torrivo.bee.webclient.service;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.SubmissionBackingBean;
import ch.torrivo.bee.webclient.restclient.RestClientFactory;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.Serializable;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;

@ManagedBean
@RequestScoped
public class ProcessingController implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerCreator.getLogger(LoggerFunction.OPERATION, ProcessingController.class);
	
	/**
	 * Form field name under which the workflow id is sent with every submission.
	 */
	private static final String WORKFLOW_REST_KEY = "workflow.id";
	
	@ManagedProperty("#{param.processId}")
	private String processId;
	
	@ManagedProperty("#{restClientFactory}")
	private RestClientFactory clientFactory;
	
	@ManagedProperty("#{submissionBackingBean}")
	private SubmissionBackingBean submissionBackingBean;
	
	public void setSubmissionBackingBean(SubmissionBackingBean submissionBackingBean) {
		this.submissionBackingBean = submissionBackingBean;
	}
	
	public String abort() {
		log.debug("Abort called on process " + processId);
		FacesMessage msg;
		// Both outcomes add a global message; failure gets error severity.
		if (clientFactory.getProcessInterfaceClient().abort(processId)) {
			msg = new FacesMessage("Aborting of process " + processId + " was successful");
		} else {
			msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Abort failed",
					"Aborting of process " + processId + " was not successful!");
		}
		log.debug(msg.getSummary() + " " +msg.getDetail());
		FacesContext.getCurrentInstance().addMessage(null, msg);
		// A null outcome keeps the user on the current view.
		return null;
	}

	public void setClientFactory(RestClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}
	
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	
	public String submit() {
		if (!submissionBackingBean.isSubmissionReady()) {
			// When the submission is not ready, it stays on the page and adds no message.
			return null;
		}
		String workflowId = submissionBackingBean.getWorkflowId();
		StringBuilder ids = new StringBuilder();
		for (Map<String, String> params : submissionBackingBean.getSubmissionParameters()) {
			// Each returned id is followed by ", ".
			ids.append(submitWorkflow(workflowId, params) + ", ");
		}
		// Drops the trailing separator: "a, b, " becomes "a, b". With no parameter maps the string
		// is empty, and the success message is still shown.
		final String submissionIds = ids.length() > 2 ? ids.substring(0, ids.length() - 2) : "";
		final FacesMessage msg = new FacesMessage("Submission of the processings were successful: "
				+ submissionIds);
		log.debug(msg.getSummary() + " " + msg.getDetail());
		FacesContext.getCurrentInstance().addMessage(null, msg);
		return "processes";
	}
	
	private String submitWorkflow(String workflowId, Map<String, String> params) {
	    final MultivaluedMap<String, String> formParams = new MultivaluedMapImpl();
		// The workflow id is added first. Because add appends values, a params key also named
		// "workflow.id" would send a second value.
		formParams.add(WORKFLOW_REST_KEY, workflowId);
		for (String key : params.keySet()) {
			formParams.add(key, params.get(key));
		}
		return clientFactory.getProcessInterfaceClient().submit(formParams);
	}
}
