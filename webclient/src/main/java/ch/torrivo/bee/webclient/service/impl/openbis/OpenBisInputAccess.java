/*
 * Implements InputAccess on top of an openBIS dataset source. Workflows are datasets of one fixed
 * type, each turned into a WorkflowBean with its code, a display name and a version. A workflow's
 * definition is the first listed file whose name ends in "xml". getDetails stores a link to that
 * file, and getWorkflowInputBeans opens it and hands the stream to InputBeanBuilder.
 */
package ch.torrivo.bee.webclient.service.impl.openbis;

import ch.torrivo.bee.webclient.model.DatasetInputBean;
import ch.torrivo.bee.webclient.model.WorkflowBean;
import ch.torrivo.bee.webclient.service.InputAccess;
import ch.torrivo.bee.webclient.service.workflow.InputBeanBuilder;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisConnection;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisData;
import ch.torrivo.ethz.imsb.openbisconnector.datasets.OpenBisDatasetSource;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OpenBisInputAccess implements InputAccess, Serializable {
	private static final long serialVersionUID = 1L;

	private static final String WORKFLOW_TYPE = "HCS_BEE_WORKFLOW_XML";
	private static final String VERSION_PROPERTY_KEY = "WORKFLOW.VERSION";
	private static final String WORKFLOW_NAME = "BEE.WORKFLOW.NAME";

	private OpenBisDatasetSource openBisDatasetSource;

	public OpenBisInputAccess(OpenBisConnection openBisConnection) {
		this.openBisDatasetSource = new OpenBisDatasetSource(openBisConnection);

	}

	@Override
	public List<WorkflowBean> getWorkflows() {
		List<OpenBisData> datasets = openBisDatasetSource.getDatasetsByType(WORKFLOW_TYPE);

		ArrayList<WorkflowBean> workflows = new ArrayList<WorkflowBean>();

		for (OpenBisData d : datasets) {
			// The display name is the name property followed by the code in parentheses: name
			// "Seg" with code "C1" gives "Seg(C1)".
			workflows.add(new WorkflowBean(d.getValue("3_CODE"), d.getValue(WORKFLOW_NAME) + "("
					+ d.getValue("3_CODE") + ")", d.getValue(VERSION_PROPERTY_KEY)));
		}

		return workflows;
	}

	@Override
	public void getDetails(WorkflowBean workflow) {
		// The link is fetched only while unset. If no xml file exists, it stays null and the
		// lookup is retried on the next call.
		if (workflow.getLink() == null) {
			String workflowFile = getWorkflowFile(workflow);
			if (workflowFile != null) {
				workflow.setLink(openBisDatasetSource.getLinkOfFile(workflow.getCode(), workflowFile));
			}
		}

	}

	private String getWorkflowFile(WorkflowBean workflow) {
		List<String> files = openBisDatasetSource.getFiles(workflow.getCode());
		for (String f : files) {
			// Matching is a plain suffix test in listing order, so the first file whose name ends
			// in "xml" wins.
			if (f.endsWith("xml")) {
				return f;
			}
		}
		return null;
	}

	@Override
	public List<OpenBisData> getDatasets(String type) {
		return openBisDatasetSource.getDatasetsByType(type);
	}

	@Override
	public List<DatasetInputBean> getWorkflowInputBeans(WorkflowBean workflow) {
		String workflowFile = getWorkflowFile(workflow);
		InputStream workflowInp = openBisDatasetSource.getFile(workflow.getCode(), workflowFile);
		// Passes this instance so the builder can look up datasets through the same source.
		return new InputBeanBuilder(workflowInp, this, workflow).build();
	}

}
