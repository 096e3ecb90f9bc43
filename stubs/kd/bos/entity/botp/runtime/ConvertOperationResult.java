// Stand-in for the host platform (kd.bos): the result of a push: a report per source bill and the target bills saved, written from the plug-ins' calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<Object> targetBillIds = new ArrayList<>();
	private String message;

	/** True when every source bill was pushed. */
	public boolean isSuccess() {
		for (SourceBillReport report : billReports) {
			if (!report.isSuccess()) {
				return false;
			}
		}
		return true;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<Object> getTargetBillIds() {
		return targetBillIds;
	}
}
