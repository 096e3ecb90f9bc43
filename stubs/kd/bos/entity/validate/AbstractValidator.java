// Stand-in for the host platform (kd.bos): the base of a validator; it checks the records of an operation and adds messages to them, written from the plug-ins' calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	private static final Map<String, String> OPERATION_NAMES = new HashMap<>();
	static {
		String[] names = { "save", "保存", "delete", "删除", "submit", "提交", "audit", "审核", "unaudit", "反审核",
				"enable", "启用", "disable", "禁用", "confirm", "确认", "unconfirm", "取消确认" };
		for (int i = 0; i < names.length; i += 2) {
			OPERATION_NAMES.put(names[i], names[i + 1]);
		}
	}

	protected ExtendedDataEntity[] dataEntities;
	private String entityKey;
	private String operateKey;
	private List<OperateErrorInfo> messages = new ArrayList<>();

	public abstract void validate();

	/** Called by the operation service before validate(): the records still valid, the entity and the operation key. */
	public void initValidation(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.dataEntities = dataEntities;
		this.messages = new ArrayList<>();
	}

	/** The messages added since initValidation, each with its record's pk and index. */
	public List<OperateErrorInfo> getValidateMessages() {
		return messages;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperationName() {
		String name = OPERATION_NAMES.get(operateKey);
		return name != null ? name : operateKey;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		addMessage(entity, message, ErrorLevel.Error);
	}

	public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
		addMessage(entity, message, ErrorLevel.FatalError);
	}

	public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setPkValue(entity.getBillPkId());
		info.setDataEntityIndex(entity.getDataEntityIndex());
		info.setLevel(level);
		info.setMessage(message);
		messages.add(info);
	}
}
