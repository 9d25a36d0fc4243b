/*
 * Wraps one workflow input: the candidate openBIS datasets, display metadata, and the table's row
 * selection state. The visible columns are worked out once, in the constructor, from the first
 * dataset's attribute names. They are filtered and ordered by a fixed preferred list. Selected
 * rows are read back from the RowStateMap and reduced to their "3_CODE" values.
 */
package ch.torrivo.bee.webclient.model;

import ch.torrivo.ethz.imsb.openbisconnector.OpenBisData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.icefaces.ace.model.table.RowStateMap;

public class DatasetInputBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The order of this array sets the column order; any name absent from the first dataset is
	 * dropped.
	 */
	private final static String[] desiredColumnNames = new String[] { "1_SPACE", "2_PROJECT", "EXPERIMENT_NAME",
			"SAMPLE_NAME", "3_CODE" };

	private final List<OpenBisData> datasets;
	private final String name;
	private final String id;
	private final String type;
	private final boolean multiSelection;

	private RowStateMap stateMap;
	private List<String> sortedColumnNames;

	public DatasetInputBean(List<OpenBisData> datasets, String name, String id, String type, boolean multiSelection) {
		this.datasets = datasets;
		this.name = name;
		this.id = id;
		this.type = type;
		this.multiSelection = multiSelection;
		this.setStateMap(new RowStateMap());
		// With no datasets, sortedColumnNames stays null; the datasets list itself must be
		// non-null.
		if (datasets.isEmpty() == false) {
			this.sortedColumnNames = getSortedColumnNames(datasets.get(0));
		}
	}

	public List<OpenBisData> getDatasets() {
		return datasets;
	}

	public String getType() {
		return type;
	}

	public RowStateMap getStateMap() {
		return stateMap;
	}

	public void setStateMap(RowStateMap stateMap) {
		this.stateMap = stateMap;
	}

	public String getSelectionMode() {
		return multiSelection ? "multiple" : "single";
	}

	public List<String> getColumnNames() {
		// Yields null rather than an empty list when there are no datasets.
		return datasets.isEmpty() ? null : sortedColumnNames;
	}
	
    private List<String> getSortedColumnNames(final OpenBisData openBisData) {
        final ArrayList<String> sortedColumns = new ArrayList<String>();
        final Set<String> columnNames = openBisData.getAttributeNames();
        // Example: attributes {"3_CODE", "FOO", "1_SPACE"} give ["1_SPACE", "3_CODE"], because the
        // loop follows the preferred order, not the set's order.
        for (final String desiredColumnName : desiredColumnNames) {
            if (columnNames.contains(desiredColumnName)) {
                sortedColumns.add(desiredColumnName);
            }
        }
        return sortedColumns;
    }


	public String getName() {
		return name;
	}

	public List<String> getSelectedDatasets() {
		ArrayList<String> selectedIds = new ArrayList<String>();
		// Each selected row object is cast to OpenBisData and contributes its "3_CODE" value.
		for ( Object dataset : stateMap.getSelected()){
			selectedIds.add(((OpenBisData) dataset).getValue("3_CODE"));
		}
		return selectedIds;
		
	}
	
	public String formatAttributeName(String columnName) {
		// Strips one leading digits-and-underscore prefix, so "2_PROJECT" becomes "PROJECT" and
		// "EXPERIMENT_NAME" is unchanged.
		return columnName.replaceAll("^\\d+_", "");
	}

	public String getId() {
		return id;
	}
}
