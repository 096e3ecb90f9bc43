// Stand-in for the host platform (kd.bos): the records that passed validation, before the operation's transaction; may cancel the operation, written from the plug-ins' calls.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
	private final String operationKey;
	private final List<ExtendedDataEntity> validExtDataEntities;
	private boolean cancel;
	private String cancelMessage;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	/** The live list: what is left in it after the plug-ins ran goes on with the operation. */
	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		DynamicObject[] result = new DynamicObject[validExtDataEntities.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = validExtDataEntities.get(i).getDataEntity();
		}
		return result;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
