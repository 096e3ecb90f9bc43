// Stand-in for the host platform (kd.bos): removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (DynamicObject record : Query.find(entity, filters)) {
			count += Store.delete(entity, record.getPkValue()) ? 1 : 0;
		}
		return count;
	}

	public static int delete(DynamicObjectType type, Object[] pks) {
		int count = 0;
		for (Object pk : pks) {
			count += Store.delete(type.getName(), pk) ? 1 : 0;
		}
		return count;
	}
}
