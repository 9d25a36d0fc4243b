/*
 * Contract for reading workflows and their input datasets; OpenBisInputAccess is its
 * openBIS-backed implementation.
 */
package ch.torrivo.bee.webclient.service;

import ch.torrivo.bee.webclient.model.DatasetInputBean;
import ch.torrivo.bee.webclient.model.WorkflowBean;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisData;

import java.util.List;

public interface InputAccess {
	
	public List<WorkflowBean> getWorkflows();
	
	    /**
	     * Fills details into the given workflow in place instead of returning them.
	     */
	    public void getDetails(WorkflowBean workflow);
	
	    public List<OpenBisData> getDatasets(String type);
	    
	    public List<DatasetInputBean> getWorkflowInputBeans(WorkflowBean workflow);
}
