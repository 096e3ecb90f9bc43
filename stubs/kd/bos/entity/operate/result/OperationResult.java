// Stand-in for the host platform (kd.bos): the outcome of an operation: its messages and the records it went through with, written from the plug-ins' calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final List<Object> successPkIds = new ArrayList<>();
	private String message;

	public void addErrorInfo(OperateErrorInfo info) {
		allErrorInfo.add(info);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	/** The pks of the records the operation went through with (empty when it was cancelled or rolled back). */
	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** The message of a cancelled or rolled-back operation, else null. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return message == null && allErrorInfo.isEmpty();
	}
}
