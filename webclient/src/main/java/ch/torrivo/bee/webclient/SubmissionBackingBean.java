/*
 * Guides a user, over one session, through choosing a workflow, selecting datasets for its inputs
 * and producing submission parameters. The workflow list is loaded once at session start. Choosing
 * a workflow by name loads its details and its input beans, readiness requires every input to have
 * at least one dataset selected, and getSubmissionParameters expands the selections into one
 * parameter map per combination. An email placeholder in the workflow adds the user's email to
 * every map.
 */
package ch.torrivo.bee.webclient;

import ch.torrivo.bee.webclient.model.DatasetInputBean;
import ch.torrivo.bee.webclient.model.WorkflowBean;
import ch.torrivo.bee.webclient.service.InputAccessFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.SessionScoped;
import javax.faces.model.SelectItem;

@ManagedBean
@SessionScoped
public class SubmissionBackingBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private WorkflowBean selectedWorkflow;

    @ManagedProperty("#{inputAccessFactory}")
    private InputAccessFactory inputAccessFactory;

    private List<WorkflowBean> workflows;

    private List<DatasetInputBean> inputBeans;

    private String email;

    @PostConstruct
    private void init() {
        workflows = inputAccessFactory.getInputAccess().getWorkflows();
        // Default email, sent when the user does not enter one and the workflow asks for it.
        email = "NA";
    }

    public void setInputAccessFactory(final InputAccessFactory inputAccessFactory) {
        this.inputAccessFactory = inputAccessFactory;
    }

    public List<SelectItem> getWorkflowNames() {
        final List<SelectItem> workflowNames = new ArrayList<SelectItem>();
        for (WorkflowBean wf : workflows) {
            workflowNames.add(new SelectItem(wf.getName()));
        }
        return workflowNames;
    }

    public String getSelectedWorkflowName() {
        return selectedWorkflow == null ? null : selectedWorkflow.getName();
    }

    public void setSelectedWorkflowName(String selectedWorkflowName) {

        // A linear scan where the last workflow with a matching name wins; if none matches, the
        // earlier selection stays in place.
        for (WorkflowBean wf : workflows) {
            if (wf.getName().equals(selectedWorkflowName)) {
                this.selectedWorkflow = wf;
            }
        }

        // Details and input beans are loaded only when the name matched; otherwise the previous
        // inputs stay as they were.
        if (selectedWorkflow != null && selectedWorkflowName.equals(selectedWorkflow.getName())) {
            inputAccessFactory.getInputAccess().getDetails(selectedWorkflow);
            inputBeans = inputAccessFactory.getInputAccess().getWorkflowInputBeans(selectedWorkflow);
        } else {
            selectedWorkflowName = null;
        }
    }

    public String getWorkflowLocation() {
        return selectedWorkflow == null ? null : selectedWorkflow.getLink();
    }

    public List<DatasetInputBean> getInputs() {
        return inputBeans;
    }

    /**
     * False until a workflow's inputs have been loaded, and false while any input has no dataset
     * selected.
     */
    public boolean isSubmissionReady() {
        if (inputBeans == null) {
            return false;
        }

        boolean ready = true;
        for (DatasetInputBean inp : inputBeans) {
            if (inp.getSelectedDatasets().size() == 0) {
                ready = false;
            }
        }
        return ready;
    }

    public String getWorkflowId() {
        return selectedWorkflow == null ? null : selectedWorkflow.getCode();
    }

    public List<Map<String, String>> getSubmissionParameters() {
        if (!isSubmissionReady()) {
            return null;
        }

        // Builds the cross product of the selections; e.g. input a with [x, y] and input b with
        // [z] gives [{a=x}, {a=y}], then [{a=x, b=z}, {a=y, b=z}].
        List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();
        for (DatasetInputBean d : inputBeans) {
            if (d.getSelectedDatasets().size() > 1) {
                List<Map<String, String>> original = parameters;
                parameters = new ArrayList<Map<String, String>>();
                for (String value : d.getSelectedDatasets()) {
                    // each combination needs its own copies of the parameter maps
                    List<Map<String, String>> copies = new ArrayList<Map<String, String>>();
                    for (Map<String, String> parameter : original) {
                        copies.add(new HashMap<String, String>(parameter));
                    }
                    addParameter(copies, d.getId(), value);
                    parameters.addAll(copies);
                }
            } else {
                // Safe to take the first element because the readiness check ensures at least one
                // dataset per input.
                addParameter(parameters, d.getId(), d.getSelectedDatasets().get(0));
            }
        }

        if (isEmailRequired()) {
            // The key is the placeholder name with "${" and "}" removed, e.g. "${mail}" becomes
            // "mail", and the email is put into every map.
            addParameter(parameters, selectedWorkflow.getEmail().replace("${", "").replace("}", ""), email);
        }

        return parameters;
    }

    public boolean isEmailRequired() {
        return selectedWorkflow != null && selectedWorkflow.getEmail() != null
                && selectedWorkflow.getEmail().contains("${");
    }

    /**
     * An empty list gets a single new map, which is how the first input seeds the list; otherwise
     * the value is set in every existing map, overwriting any value already under that name.
     */
    private void addParameter(List<Map<String, String>> parameters, String name, String value) {
        if (parameters.isEmpty()) {
            parameters.add(new HashMap<String, String>());
            parameters.get(0).put(name, value);
        } else {
            for (Map<String, String> parameter : parameters) {
                parameter.put(name, value);
            }
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
