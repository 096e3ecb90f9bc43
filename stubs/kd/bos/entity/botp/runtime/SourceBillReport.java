// Stand-in for the host platform (kd.bos): how the push of one source bill went, written from the plug-ins' calls.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final Object billId;
	private final String failMessage;

	/** A report of the source bill billId: a success when failMessage is null. */
	public SourceBillReport(Object billId, String failMessage) {
		this.billId = billId;
		this.failMessage = failMessage;
	}

	public Object getBillId() {
		return billId;
	}

	public boolean isSuccess() {
		return failMessage == null;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
