// Stand-in for the host platform (kd.bos): a query condition (property, operator, value) with and/or parts, evaluated in memory, written from the plug-ins' calls.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	// the and/or parts, applied left to right: {"AND"|"OR", QFilter}
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/**
	 * Here of always throws, whatever the expression; the platform's QFilter.of parses the
	 * expression and binds params to its placeholders.
	 */
	public static QFilter of(String expression, Object... params) {
		throw new UnsupportedOperationException("QFilter.of is not in the stand-in: " + expression);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"AND", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"OR", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	// stand-in: evaluates this filter and its and/or parts, reading each property path through the resolver
	public boolean test(Function<String, Object> resolver) {
		boolean result = matches(resolver.apply(property));
		for (Object[] nest : nests) {
			QFilter filter = (QFilter) nest[1];
			if ("OR".equals(nest[0])) {
				result = result || filter.test(resolver);
			} else {
				result = result && filter.test(resolver);
			}
		}
		return result;
	}

	// stand-in: every property path this filter and its parts read
	public List<String> getProperties() {
		List<String> properties = new ArrayList<>();
		properties.add(property);
		for (Object[] nest : nests) {
			properties.addAll(((QFilter) nest[1]).getProperties());
		}
		return properties;
	}

	private boolean matches(Object actual) {
		String op = cp == null ? "" : cp.trim().toLowerCase();
		Integer c;
		switch (op) {
		case "=":
			return same(actual, value);
		case "!=":
		case "<>":
			return !same(actual, value);
		case "in":
			return in(actual);
		case "not in":
			return !in(actual);
		case ">":
			c = compare(actual, value);
			return c != null && c > 0;
		case ">=":
			c = compare(actual, value);
			return c != null && c >= 0;
		case "<":
			c = compare(actual, value);
			return c != null && c < 0;
		case "<=":
			c = compare(actual, value);
			return c != null && c <= 0;
		// Operators such as like or is null are not evaluated here and throw, while the platform's
		// QFilter accepts them.
		default:
			throw new UnsupportedOperationException("QFilter operator not in the stand-in: " + cp);
		}
	}

	private boolean in(Object actual) {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
		for (Object v : values) {
			if (same(actual, v)) {
				return true;
			}
		}
		return false;
	}

	// stand-in: equality as a database column compares (numbers by value, a record by its pk,
	// true = "1", an empty value equal to 0, "", " " and false)
	public static boolean same(Object a, Object b) {
		a = norm(a);
		b = norm(b);
		if (empty(a) || empty(b)) {
			return empty(a) && empty(b);
		}
		if (a instanceof Date || b instanceof Date) {
			Date da = date(a);
			Date db = date(b);
			return da != null && db != null && da.getTime() == db.getTime();
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null && (a instanceof BigDecimal || b instanceof BigDecimal)) {
			return na.compareTo(nb) == 0;
		}
		return a.toString().equals(b.toString());
	}

	// stand-in: order as a database compares; null when the two cannot be ordered (a missing date)
	public static Integer compare(Object a, Object b) {
		a = norm(a);
		b = norm(b);
		if (a instanceof Date || b instanceof Date) {
			Date da = date(a);
			Date db = date(b);
			return da == null || db == null ? null : Integer.valueOf(da.compareTo(db));
		}
		BigDecimal na = a == null ? BigDecimal.ZERO : number(a);
		BigDecimal nb = b == null ? BigDecimal.ZERO : number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
	}

	private static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return v.toString();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if (v instanceof Character) {
			return v.toString();
		}
		if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		return v;
	}

	private static boolean empty(Object v) {
		if (v == null) {
			return true;
		}
		if (v instanceof String && ((String) v).trim().isEmpty()) {
			return true;
		}
		BigDecimal n = number(v);
		return n != null && n.signum() == 0;
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
			return new BigDecimal(((String) v).trim());
		}
		return null;
	}

	private static Date date(Object v) {
		if (v instanceof BigDecimal) {
			return new Date(((BigDecimal) v).longValue());
		}
		try {
			return DynamicObject.toDate(v);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		Object text = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
		StringBuilder s = new StringBuilder(property + " " + cp + " " + text);
		for (Object[] nest : nests) {
			s.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")");
		}
		return s.toString();
	}
}
