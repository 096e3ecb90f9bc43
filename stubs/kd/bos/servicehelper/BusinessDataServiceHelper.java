// Stand-in for the host platform (kd.bos): loads copies of stored records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/**
	 * fields is ignored and every property of each match is copied, while the platform loads only
	 * the selected fields.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject record : Query.find(entity, filters)) {
			result.add(Store.copy(record));
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject record = Store.load(type.getName(), pk);
			if (record != null) {
				result.add(record);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] records = load(entity, fields, filters);
		return records.length == 0 ? null : records[0];
	}

	/**
	 * No cache is read here; it loads from the store as loadSingle does.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}
}
