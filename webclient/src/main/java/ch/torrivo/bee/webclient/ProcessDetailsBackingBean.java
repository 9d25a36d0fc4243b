/*
 * Loads one workflow run from the REST client, using the processId request parameter, and sorts
 * its modules for a details view. The constructor captures the id before injection, and init
 * (after injection, and again on each refresh) fetches the workflow, orders its modules and stamps
 * the refresh time. The sort puts started modules first in start-time order, except that a module
 * waiting after input preparation yields to one that has moved past that stage. isTasksGenerated
 * lets the page tell, from a module's state, whether tasks exist yet.
 */
package ch.torrivo.bee.webclient;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.restclient.RestClientFactory;
import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.rest.dto.ModuleDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.slf4j.Logger;

@ManagedBean
@ViewScoped
public class ProcessDetailsBackingBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, ProcessDetailsBackingBean.class);

    private String processId;

    @ManagedProperty("#{restClientFactory}")
    private RestClientFactory clientFactory;

    private WorkflowDTO processing;

    private Date refreshTime;

    /**
     * Runs before the managed properties are injected, so it can only read the request; the id
     * then stays fixed for the life of the view.
     */
    public ProcessDetailsBackingBean() {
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
        // Each call replaces the whole workflow, so the modules shown always come from the latest
        // fetch.
        processing = clientFactory.getProcessInterfaceClient().getProcess(processId);
        Collections.sort(processing.getModules(), new Comparator<ModuleDTO>() {

            @Override
            public int compare(final ModuleDTO o1, final ModuleDTO o2) {
                // A start time of 0 sorts a module after every module that has a nonzero start
                // time.
                if (o1.getStartTime() == 0 && o2.getStartTime() != 0) {
                    return 1;
                } else if (o2.getStartTime() == 0 && o1.getStartTime() != 0) {
                    return -1;
                } else if (o1.getStartTime() == o2.getStartTime()) {
                    // Equal start times, including two zeros, fall back to name order, so modules
                    // that have not started are listed alphabetically.
                    return o1.getName().compareTo(o2.getName());
                } else if (o1.getStartTime() < o2.getStartTime()
                        && (o1.getStatus() == ModuleState.INPUT_PREPARATION_DONE)
                        && isAheadInputPreparation(o2)) {
                    // A module that started earlier but sits at INPUT_PREPARATION_DONE goes after
                    // a later one that is past that stage; e.g. A (start 5,
                    // INPUT_PREPARATION_DONE) against B (start 9, some other non-READY state)
                    // returns 1, so B comes first.
                    return 1;
                } else if (o1.getStartTime() > o2.getStartTime()
                        && (o2.getStatus() == ModuleState.INPUT_PREPARATION_DONE)
                        && isAheadInputPreparation(o1)) {
                    return -1;
                }
                // Otherwise modules are ordered by ascending start time.
                return Long.compare(o1.getStartTime(), o2.getStartTime());
            }

            // True for any status other than READY and INPUT_PREPARATION_DONE.
            private boolean isAheadInputPreparation(ModuleDTO module) {
                return (module.getStatus() != ModuleState.READY)
                        && (module.getStatus() != ModuleState.INPUT_PREPARATION_DONE);
            }
        });
        
        // Records when the data was fetched, shown through getRefreshTime as the Date's default
        // text.
        refreshTime = new Date();
    }

    public List<ModuleDTO> getModules() {
        return processing.getModules();
    }

    public String getId() {
        return processId;
    }

    /**
     * False for READY, START_READY, or any state named with the prefix PREPROCESS, INPUT or
     * TASK_CREATION other than TASK_CREATION_DONE; true otherwise. So TASK_CREATION_DONE gives
     * true, and any other state starting with TASK_CREATION gives false.
     */
    public boolean isTasksGenerated(final ModuleState state) {
        return !(state == ModuleState.READY || state == ModuleState.START_READY
                || state.toString().startsWith("PREPROCESS")
                || (state != ModuleState.TASK_CREATION_DONE && state
                        .toString().startsWith("TASK_CREATION")) || state
                    .toString().startsWith("INPUT"));
    }

    /**
     * Re-runs init, which fetches the workflow again, re-sorts the modules and resets the
     * timestamp.
     */
    public void refresh(ActionEvent e) {
        init();
    }
    
    public String getRefreshTime() {
        return refreshTime.toString();
    }
    
}
