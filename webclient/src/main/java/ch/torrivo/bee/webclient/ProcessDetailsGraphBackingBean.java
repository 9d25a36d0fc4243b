/*
 * Backs the graph view of one workflow run, whose id comes from the processId request parameter.
 * init (after injection, and again on refresh) fetches the workflow, sorts its modules with the
 * same ordering as the plain details view and builds a Dagre-D3 graph serializer from it. The bean
 * also keeps view state across refreshes: the set of module names whose detail panels are open,
 * plus a task log dialog. showLog fills that dialog through the REST client using module and task
 * parameters.
 */
package ch.torrivo.bee.webclient;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.graphview.ModuleGraphDagreD3FormatSerializer;
import ch.torrivo.bee.webclient.restclient.RestClientFactory;
import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.rest.dto.ModuleDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.TaskLogsDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.icefaces.ace.event.CloseEvent;
import org.slf4j.Logger;

@ManagedBean
@ViewScoped
public class ProcessDetailsGraphBackingBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, ProcessDetailsGraphBackingBean.class);

    private String processId;

    @ManagedProperty("#{restClientFactory}")
    private RestClientFactory clientFactory;

    private WorkflowDTO processing;

    private ModuleGraphDagreD3FormatSerializer graphView;

    private Date refreshTime;

    /**
     * Names of modules whose detail panels are open; init never clears it, so open panels survive
     * a refresh, and adding a name twice has no effect.
     */
    private Set<String> selectedModules = new HashSet<>();
    private boolean logDialogVisible;
    private TaskLogsDTO taskLog;

    /**
     * Reads the id from the request before injection; it stays fixed for this view.
     */
    public ProcessDetailsGraphBackingBean() {
        processId =
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
                        .get("processId");

        log.debug("ProcessDetailsBackingBean created for process " + processId);
    }

    public void setClientFactory(final RestClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @PostConstruct
    public void init() {
        processing = clientFactory.getProcessInterfaceClient().getProcess(processId);
        // Started modules come first by start time, and unstarted ones come last by name; a module
        // at INPUT_PREPARATION_DONE goes after a later-started module whose status is neither
        // READY nor INPUT_PREPARATION_DONE.
        Collections.sort(processing.getModules(), new Comparator<ModuleDTO>() {

            @Override
            public int compare(final ModuleDTO o1, final ModuleDTO o2) {
                if (o1.getStartTime() == 0 && o2.getStartTime() != 0) {
                    return 1;
                } else if (o2.getStartTime() == 0 && o1.getStartTime() != 0) {
                    return -1;
                } else if (o1.getStartTime() == o2.getStartTime()) {
                    return o1.getName().compareTo(o2.getName());
                } else if (o1.getStartTime() < o2.getStartTime()
                        && (o1.getStatus() == ModuleState.INPUT_PREPARATION_DONE)
                        && isAheadInputPreparation(o2)) {
                    return 1;
                } else if (o1.getStartTime() > o2.getStartTime()
                        && (o2.getStatus() == ModuleState.INPUT_PREPARATION_DONE)
                        && isAheadInputPreparation(o1)) {
                    return -1;
                }
                return Long.compare(o1.getStartTime(), o2.getStartTime());
            }

            private boolean isAheadInputPreparation(ModuleDTO module) {
                return (module.getStatus() != ModuleState.READY)
                        && (module.getStatus() != ModuleState.INPUT_PREPARATION_DONE);
            }
        });

        // The serializer is rebuilt from the newly fetched and sorted workflow, so the page gets a
        // new graph on every init.
        graphView = new ModuleGraphDagreD3FormatSerializer(processing);

        refreshTime = new Date();
    }

    public List<ModuleDTO> getModules() {
        return processing.getModules();
    }

    public String getId() {
        return processId;
    }

    /**
     * Lets the page decide, per module name, whether to render that module's detail panel open.
     */
    public boolean isModuleSelected(final String name) {
        return selectedModules.contains(name);
    }

    public void refresh(ActionEvent e) {
        init();
    }

    public String getRefreshTime() {
        return refreshTime.toString();
    }

    public ModuleGraphDagreD3FormatSerializer getGraphView() {
        return graphView;
    }

    /**
     * The panel being closed is named by a request parameter, not by the event; removing a name
     * that is not in the set changes nothing.
     */
    public void closeModuleDetails(CloseEvent event) {
        Map<String, String> params =
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String name = params.get("mainMenuFormSmall:closedModule");
        selectedModules.remove(name);
    }

    /**
     * The setter only adds to the set, so selecting a module never closes another open panel.
     */
    public void setSelectedModule(String module) {
        selectedModules.add(module);
    }

    /**
     * Reading the property never reflects the set; only the setter records a selection.
     */
    public String getSelectedModule() {
        return "";
    }

    public boolean isLogDialogVisible() {
        return logDialogVisible;
    }

    public void setLogDialogVisible(boolean logDialogVisible) {
        this.logDialogVisible = logDialogVisible;
    }

    /**
     * Hides the dialog but keeps the last fetched log.
     */
    public void closeLog(ActionEvent e) {
        setLogDialogVisible(false);
    }

    /**
     * The module and task ids come from request parameters, and the workflow id comes from this
     * view.
     */
    public void showLog(ActionEvent ev) {
        Map<String, String> params =
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

        String moduleName = params.get("module");
        String taskId = params.get("task");
        try {
            taskLog = clientFactory.getProcessInterfaceClient().getLog(processId, moduleName, taskId);
        } catch (Exception e) {
            log.error("Failed to get log", e);
            taskLog = new TaskLogsDTO();
            taskLog.setAvailable(false);
        }
        
        // An unavailable log, whether the server reported it or the fallback made it, shows "Not
        // Available" in both the stdout and stderr areas.
        if (!taskLog.isAvailable()) {
            taskLog.setStdErr("Not Available");
            taskLog.setStdOut("Not Available");
        }
        logDialogVisible = true;
    }

    public TaskLogsDTO getLog() {
        return taskLog;
    }

}
