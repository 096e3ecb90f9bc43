// Stand-in for the host platform (kd.bos): what to push: the source and target entities and the selected source bills, written from the plug-ins' calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private boolean hasRight;
	private boolean buildConvReport;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public boolean isBuildConvReport() {
		return buildConvReport;
	}

	public void setBuildConvReport(boolean buildConvReport) {
		this.buildConvReport = buildConvReport;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}
}
