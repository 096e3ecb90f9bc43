// Stand-in for the host platform (kd.bos): a record, map-backed and typed by its entity; dotted paths navigate references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty property : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) property;
			switch (p.getKind()) {
			case "entry":
				values.put(p.getName(), new DynamicObjectCollection(p.getEntryType(), this));
				break;
			case "decimal":
				values.put(p.getName(), BigDecimal.ZERO);
				break;
			case "boolean":
				values.put(p.getName(), Boolean.FALSE);
				break;
			case "int":
				values.put(p.getName(), 0);
				break;
			case "long":
				values.put(p.getName(), 0L);
				break;
			case "text":
				values.put(p.getName(), "");
				break;
			default:
				break;
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String key) {
		if (values.containsKey(key)) {
			Object value = values.get(key);
			DynamicProperty p = type.getProperty(key);
			if (p != null && p.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
				return Store.load(p.getRefEntity(), value);
			}
			return value;
		}
		DynamicProperty ref = refProperty(key);
		if (ref != null) {
			return Store.key(values.get(ref.getName()));
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			String head = key.substring(0, dot);
			String rest = key.substring(dot + 1);
			if ("id".equals(rest) && type.getProperty(head) != null && type.getProperty(head).getRefEntity() != null) {
				return Store.key(values.get(head));
			}
			Object value = get(head);
			return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
		}
		return null;
	}

	// the reference field that "<field>_id" names, or null
	private DynamicProperty refProperty(String key) {
		if (!key.endsWith("_id") || type.getProperty(key) != null) {
			return null;
		}
		DynamicProperty p = type.getProperty(key.substring(0, key.length() - 3));
		return p != null && p.getRefEntity() != null ? p : null;
	}

	public Object get(int index) {
		if (index == 0) {
			return getPkValue();
		}
		List<IDataEntityProperty> properties = new ArrayList<>(type.getProperties());
		return get(properties.get(index - 1).getName());
	}

	public void set(String key, Object value) {
		DynamicProperty ref = refProperty(key);
		if (ref != null) {
			key = ref.getName();
		} else {
			ref = type.getProperty(key);
		}
		if ("id".equals(key)) {
			value = Store.key(value);
		} else if (ref != null && ref.getRefEntity() != null && !(value instanceof DynamicObject)) {
			value = Store.key(value);
			if (value instanceof Long && (Long) value == 0L || "".equals(value)) {
				value = null;
			}
		}
		values.put(key, value);
	}

	public String getString(String key) {
		Object value = get(key);
		if (value == null || value instanceof String) {
			return (String) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value.toString();
	}

	public long getLong(String key) {
		return toBigDecimal(get(key)).longValue();
	}

	public int getInt(String key) {
		return toBigDecimal(get(key)).intValue();
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value)
				|| value instanceof Number && ((Number) value).intValue() != 0;
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		return value == null ? null : toBigDecimal(value);
	}

	public Date getDate(String key) {
		return toDate(get(key));
	}

	public DynamicObject getDynamicObject(String key) {
		Object value = get(key);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object value = get(key);
		if (value instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) value;
		}
		DynamicProperty p = type.getProperty(key);
		DynamicObjectCollection rows = new DynamicObjectCollection(
				p != null && p.getEntryType() != null ? p.getEntryType() : new DynamicObjectType(key), this);
		values.put(key, rows);
		return rows;
	}

	public LocaleString getLocaleString(String key) {
		Object value = get(key);
		return value instanceof LocaleString ? (LocaleString) value : new LocaleString(getString(key));
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	public static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}

	@Override
	public String toString() {
		return type.getName() + Store.toJson(this);
	}
}
