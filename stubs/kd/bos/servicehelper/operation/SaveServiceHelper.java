// Stand-in for the host platform (kd.bos): writes records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] records) {
		Object[] pks = new Object[records.length];
		for (int i = 0; i < records.length; i++) {
			pks[i] = Store.save(records[i]);
		}
		return pks;
	}

	public static Object[] save(IDataEntityType type, Object[] records) {
		Object[] pks = new Object[records.length];
		for (int i = 0; i < records.length; i++) {
			pks[i] = Store.save((DynamicObject) records[i]);
		}
		return pks;
	}

	public static void update(DynamicObject[] records) {
		save(records);
	}
}
