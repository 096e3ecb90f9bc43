// Stand-in for the host platform (kd.bos): one message of an operation result, written from the plug-ins' calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private Object pkValue;
	private ErrorLevel level = ErrorLevel.Error;
	private String message;
	private int dataEntityIndex = -1;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Position of the record in the records the operation was called with; -1 when the message is about no record. */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public void setDataEntityIndex(int dataEntityIndex) {
		this.dataEntityIndex = dataEntityIndex;
	}

	@Override
	public String toString() {
		return "[" + level + "] " + (pkValue != null ? pkValue + ": " : "") + message;
	}
}
