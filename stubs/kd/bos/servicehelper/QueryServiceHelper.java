// Stand-in for the host platform (kd.bos): queries the in-memory store for flat rows keyed by the selected fields or their aliases, written from the plug-ins' calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		DynamicObjectType type = new DynamicObjectType(entity);
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		for (Map<String, Object> values : Query.rows(entity, fields, filters, orderBy)) {
			DynamicObject row = new DynamicObject(type);
			for (Map.Entry<String, Object> e : values.entrySet()) {
				row.set(e.getKey(), e.getValue());
			}
			result.add(row);
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * algoKey is ignored here, while the platform uses it to label the data set.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		List<String> names = new ArrayList<>();
		for (Query.Column column : Query.columns(fields)) {
			names.add(column.key);
		}
		List<Object[]> rows = new ArrayList<>();
		for (Map<String, Object> values : Query.rows(entity, fields, filters, orderBy)) {
			List<Object> row = new ArrayList<>();
			for (String name : names) {
				row.add(values.get(name));
			}
			rows.add(row.toArray());
		}
		return new MemDataSet(names.toArray(new String[0]), rows);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.find(entity, filters).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return Store.get(entity, pk) != null;
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		List<Object> pks = new ArrayList<>();
		for (Map<String, Object> values : Query.rows(entity, "id", filters, orderBy)) {
			if (limit > 0 && pks.size() >= limit) {
				break;
			}
			if (!pks.contains(values.get("id"))) {
				pks.add(values.get("id"));
			}
		}
		return pks;
	}
}
