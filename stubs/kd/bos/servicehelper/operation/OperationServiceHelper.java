// Stand-in for the host platform (kd.bos): the operation service: runs an entity's registered plug-ins and validators around the operation's own effect, written from the plug-ins' calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class OperationServiceHelper {

	/**
	 * Runs operation opKey of entity over the records: DynamicObjects are used as they are, other
	 * values are pks whose stored records are loaded as copies. Every write of the operation is
	 * undone when it throws (the exception becomes the result's message).
	 */
	public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrDynamicObjects,
			OperateOption option) {
		OperationResult result = new OperationResult();
		TXHandle tx = TX.requiresNew();
		boolean ran = false;
		try {
			run(opKey, EntityMetadataCache.getDataEntityType(entity), pksOrDynamicObjects, result);
			ran = true;
		} catch (Exception e) {
			result.setMessage(e instanceof KDBizException ? e.getMessage() : e.toString());
		} finally {
			if (!ran) {
				tx.markRollback();
			}
			tx.close();
		}
		if (tx.isRollback()) {
			result.getSuccessPkIds().clear();
			if (result.getMessage() == null) {
				result.setMessage("the operation's transaction was marked for roll-back");
			}
		}
		return result;
	}

	private static void run(String opKey, MainEntityType type, Object[] pksOrDynamicObjects, OperationResult result)
			throws ReflectiveOperationException {
		String entity = type.getName();
		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (int i = 0; i < pksOrDynamicObjects.length; i++) {
			Object o = pksOrDynamicObjects[i];
			DynamicObject record = o instanceof DynamicObject ? (DynamicObject) o : Store.get(entity, o);
			if (record == null) {
				result.addErrorInfo(message(o, i, "no " + entity + " record with id " + o));
			} else {
				valid.add(new ExtendedDataEntity(o instanceof DynamicObject ? record : Store.copy(record), i));
			}
		}
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		// Only the plug-ins and validators registered for opKey run here; the platform also runs
		// an operation's built-in checks, such as the bill status that audit requires.
		for (String name : type.getRegistered(opKey)) {
			Object created = Class.forName(name).getDeclaredConstructor().newInstance();
			if (created instanceof AbstractValidator) {
				validators.addValidator((AbstractValidator) created);
			} else {
				AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) created;
				plugin.initOperation(type, result);
				plugins.add(plugin);
			}
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(prepare);
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onAddValidators(validators);
		}
		for (AbstractValidator validator : validators.getValidators()) {
			if (valid.isEmpty()) {
				break;
			}
			validator.initValidation(entity, opKey, valid.toArray(new ExtendedDataEntity[0]));
			validator.validate();
			Set<Integer> failed = new HashSet<>();
			for (OperateErrorInfo info : validator.getValidateMessages()) {
				result.addErrorInfo(info);
				failed.add(info.getDataEntityIndex());
			}
			valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
		}
		if (valid.isEmpty()) {
			return;
		}
		BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beforeExecuteOperationTransaction(before);
			if (before.isCancel()) {
				String message = before.getCancelMessage();
				result.setMessage(message != null ? message : "the operation was cancelled");
				return;
			}
		}
		if (valid.isEmpty()) {
			return;
		}
		DynamicObject[] records = before.getDataEntities();
		BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, records);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beginOperationTransaction(begin);
		}
		ownEffect(opKey, type, records);
		EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, records);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.endOperationTransaction(end);
		}
		for (DynamicObject record : records) {
			result.getSuccessPkIds().add(record.getPkValue());
		}
	}

	private static void ownEffect(String opKey, MainEntityType type, DynamicObject[] records) {
		String status = type.getProperty("billstatus") != null ? "billstatus" : "status";
		for (DynamicObject record : records) {
			switch (opKey) {
			case "save":
				break;
			case "delete":
				Store.delete(type.getName(), record.getPkValue());
				continue;
			case "submit":
				record.set(status, "B");
				break;
			case "audit":
				record.set(status, "C");
				break;
			case "unaudit":
				record.set(status, "A");
				break;
			case "enable":
				record.set("enable", "1");
				break;
			case "disable":
				record.set("enable", "0");
				break;
			default:
				continue;
			}
			Store.save(record);
		}
	}

	private static OperateErrorInfo message(Object pk, int index, String text) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setPkValue(pk);
		info.setDataEntityIndex(index);
		info.setMessage(text);
		return info;
	}
}
