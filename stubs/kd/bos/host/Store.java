// Stand-in for the host platform (kd.bos): the one in-memory store of records, by entity and id, that the service helpers read and write.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class Store {
	private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
	private static final AtomicLong ids = new AtomicLong(1000000L);

	public static DynamicObject get(String entity, Object pk) {
		Map<Object, DynamicObject> records = data.get(entity);
		return records == null ? null : records.get(key(pk));
	}

	// a copy of the stored record, as a reference resolves it
	public static DynamicObject load(String entity, Object pk) {
		DynamicObject stored = get(entity, pk);
		return stored == null ? null : copy(stored);
	}

	public static List<DynamicObject> all(String entity) {
		Map<Object, DynamicObject> records = data.get(entity);
		return records == null ? new ArrayList<DynamicObject>() : new ArrayList<>(records.values());
	}

	public static DynamicObject copy(DynamicObject o) {
		return copy(o, false);
	}

	// deep copy; a stored copy keeps references as ids
	private static DynamicObject copy(DynamicObject o, boolean stored) {
		DynamicObject copy = new DynamicObject(o.getDataEntityType());
		for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
			Object value = e.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectCollection target = new DynamicObjectCollection(rows.getRowType(), copy);
				for (DynamicObject row : rows) {
					target.add(copy(row, stored));
				}
				value = target;
			} else if (stored && value instanceof DynamicObject) {
				value = key(value);
			}
			copy.getValues().put(e.getKey(), value);
		}
		return copy;
	}

	public static Object save(DynamicObject o) {
		if (key(o.getPkValue()) == null || Long.valueOf(0L).equals(key(o.getPkValue()))) {
			o.set("id", newId());
		}
		DynamicProperty master = o.getDataEntityType().getProperty("masterid");
		if (master != null && master.getRefEntity() != null && o.get("masterid_id") == null) {
			o.set("masterid", o.getPkValue());
		}
		giveRowIds(o);
		data.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(o.getPkValue()), copy(o, true));
		return o.getPkValue();
	}

	private static void giveRowIds(DynamicObject o) {
		for (Object value : o.getValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				int seq = 0;
				for (DynamicObject row : (DynamicObjectCollection) value) {
					seq++;
					if (key(row.getPkValue()) == null || Long.valueOf(0L).equals(key(row.getPkValue()))) {
						row.set("id", newId());
					}
					if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					giveRowIds(row);
				}
			}
		}
	}

	public static boolean delete(String entity, Object pk) {
		Map<Object, DynamicObject> records = data.get(entity);
		return records != null && records.remove(key(pk)) != null;
	}

	public static Object snapshot() {
		Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, Map<Object, DynamicObject>> e : data.entrySet()) {
			copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
		return copy;
	}

	// stored records are replaced, never changed in place, so a snapshot needs only the maps
	@SuppressWarnings("unchecked")
	public static void restore(Object snapshot) {
		data = (Map<String, Map<Object, DynamicObject>>) snapshot;
	}

	public static void clear() {
		data = new LinkedHashMap<>();
	}

	public static long newId() {
		return ids.incrementAndGet();
	}

	public static Object key(Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk instanceof Number && !(pk instanceof BigDecimal && ((BigDecimal) pk).scale() > 0)) {
			return ((Number) pk).longValue();
		}
		if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
			return Long.valueOf((String) pk);
		}
		return pk;
	}

	public static DynamicObject fromJson(String entity, JSONObject json) {
		return fromJson(EntityMetadataCache.getDataEntityType(entity), json);
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject o = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			DynamicProperty p = type.getProperty(key);
			String kind = p == null ? "" : p.getKind();
			if ("entry".equals(kind)) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
				for (Object row : (JSONArray) value) {
					DynamicObject r = fromJson(p.getEntryType(), (JSONObject) row);
					// the host numbers an entry's rows 1..n when they are made
					if (r.getDataEntityType().getProperty("seq") != null && r.getInt("seq") == 0) {
						r.set("seq", rows.size() + 1);
					}
					rows.add(r);
				}
			} else if ("ref".equals(kind)) {
				o.set(key, refId(p.getRefEntity(), value));
			} else if ("date".equals(kind)) {
				o.set(key, DynamicObject.toDate(value));
			} else if ("decimal".equals(kind) && value != null) {
				o.set(key, new BigDecimal(value.toString()));
			} else if ("long".equals(kind) && value instanceof Number) {
				o.set(key, ((Number) value).longValue());
			} else {
				o.set(key, value);
			}
		}
		return o;
	}

	// the id of the record that a JSON reference names: an id, a number, or {"id"|"number"|"importprop":..}
	private static Object refId(String entity, Object value) {
		String field = "number";
		if (value instanceof JSONObject) {
			JSONObject ref = (JSONObject) value;
			if (ref.containsKey("id")) {
				return key(ref.get("id"));
			}
			field = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
			value = ref.get(field);
		}
		if (value instanceof String) {
			for (DynamicObject record : all(entity)) {
				if (value.equals(record.getString(field))) {
					return record.getPkValue();
				}
			}
			return field.equals("number") && ((String) value).matches("\\d+") ? key(value) : null;
		}
		return key(value);
	}

	public static JSONObject toJson(DynamicObject o) {
		JSONObject json = new JSONObject(true);
		for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
			Object value = e.getValue();
			if (value instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(toJson(row));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				value = key(value);
			} else if (value instanceof Date) {
				value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
			} else if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
			} else if (value instanceof LocaleString) {
				value = value.toString();
			}
			json.put(e.getKey(), value);
		}
		return json;
	}

	public static Map<String, Map<Object, String>> describe() {
		Map<String, Map<Object, String>> all = new LinkedHashMap<>();
		for (Map.Entry<String, Map<Object, DynamicObject>> e : data.entrySet()) {
			Map<Object, String> records = new LinkedHashMap<>();
			for (Map.Entry<Object, DynamicObject> r : e.getValue().entrySet()) {
				records.put(r.getKey(), toJson(r.getValue()).toJSONString());
			}
			all.put(e.getKey(), records);
		}
		return all;
	}
}
