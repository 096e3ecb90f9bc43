// Stand-in for the host platform (kd.bos): an in-memory DataSet of rows (copy, filter, select, groupBy, join), written from the plug-ins' calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemDataSet implements DataSet {
	private final String[] fields;
	private final List<Object[]> rows;
	private int cursor;

	// stand-in: a DataSet over the given rows, each an array of values in the order of the fields
	public MemDataSet(String[] fields, List<Object[]> rows) {
		this.fields = fields;
		this.rows = rows;
	}

	private int index(String field) {
		int i = Arrays.asList(fields).indexOf(field);
		if (i < 0) {
			throw new IllegalArgumentException("no field " + field + " in DataSet " + Arrays.toString(fields));
		}
		return i;
	}

	// the rows not read yet
	private List<Object[]> rest() {
		// Filter, select, groupBy and join read these unread rows without moving the cursor, so
		// the source stays readable afterwards in this stub; the platform's DataSet is read once,
		// and such calls use it up unless copy() is taken first.
		return rows.subList(cursor, rows.size());
	}

	@Override
	public RowMeta getRowMeta() {
		return () -> fields.clone();
	}

	@Override
	public DataSet copy() {
		return new MemDataSet(fields, new ArrayList<>(rest()));
	}

	// "field = value and field2 =value2" (also != and <>)
	@Override
	public DataSet filter(String expression) {
		List<Object[]> conditions = new ArrayList<>();
		for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
			String[] sides = part.split("!=|<>|=", 2);
			String value = sides[1].trim();
			if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			boolean equal = !part.contains("!=") && !part.contains("<>");
			conditions.add(new Object[] {index(sides[0].trim()), value, equal});
		}
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : rest()) {
			boolean ok = true;
			for (Object[] c : conditions) {
				ok = ok && QFilter.same(row[(Integer) c[0]], c[1]) == (Boolean) c[2];
			}
			if (ok) {
				result.add(row);
			}
		}
		return new MemDataSet(fields, result);
	}

	@Override
	public DataSet select(String... names) {
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : rest()) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = row[index(names[i])];
			}
			result.add(values);
		}
		return new MemDataSet(names.clone(), result);
	}

	@Override
	public GroupbyDataSet groupBy(String[] keys) {
		return new Group(keys);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		// The right side must be another MemDataSet in this stub, or the cast throws
		// ClassCastException; the platform's join takes any DataSet.
		return new Join((MemDataSet) right, type);
	}

	@Override
	public JoinDataSet leftJoin(DataSet right) {
		return join(right, JoinType.LEFT);
	}

	@Override
	public boolean isEmpty() {
		return cursor >= rows.size();
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	private class MemRow implements Row {
		private final Object[] values;

		MemRow(Object[] values) {
			this.values = values;
		}

		@Override
		public Object get(String field) {
			return values[index(field)];
		}

		@Override
		public String getString(String field) {
			Object value = get(field);
			if (value == null || value instanceof String) {
				return (String) value;
			}
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		}

		// an empty value reads as 0, as a database column's default
		@Override
		public Long getLong(String field) {
			Object value = get(field);
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			}
			if (value instanceof Boolean) {
				return (Boolean) value ? 1L : 0L;
			}
			String text = value == null ? "" : value.toString().trim();
			return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
		}

		@Override
		public Boolean getBoolean(String field) {
			Object value = get(field);
			return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value)
					|| value instanceof Number && ((Number) value).intValue() != 0;
		}

		@Override
		public Date getDate(String field) {
			return DynamicObject.toDate(get(field));
		}
	}

	private class Group implements GroupbyDataSet {
		private final String[] keys;
		private final List<String> maxFields = new ArrayList<>();

		Group(String[] keys) {
			this.keys = keys;
		}

		@Override
		public GroupbyDataSet max(String field) {
			maxFields.add(field);
			return this;
		}

		@Override
		public DataSet finish() {
			List<String> names = new ArrayList<>(Arrays.asList(keys));
			names.addAll(maxFields);
			List<Object[]> groups = new ArrayList<>();
			for (Object[] row : rest()) {
				Object[] group = null;
				for (Object[] g : groups) {
					boolean same = true;
					for (int i = 0; i < keys.length; i++) {
						same = same && QFilter.same(g[i], row[index(keys[i])]);
					}
					if (same) {
						group = g;
						break;
					}
				}
				if (group == null) {
					group = new Object[names.size()];
					for (int i = 0; i < keys.length; i++) {
						group[i] = row[index(keys[i])];
					}
					groups.add(group);
				}
				for (int i = 0; i < maxFields.size(); i++) {
					Object value = row[index(maxFields.get(i))];
					Object max = group[keys.length + i];
					if (value != null && (max == null || greater(value, max))) {
						group[keys.length + i] = value;
					}
				}
			}
			return new MemDataSet(names.toArray(new String[0]), groups);
		}

		private boolean greater(Object a, Object b) {
			Integer c = QFilter.compare(a, b);
			return c != null && c > 0;
		}
	}

	private class Join implements JoinDataSet {
		private final MemDataSet right;
		private final JoinType type;
		private final List<String[]> pairs = new ArrayList<>();
		private String[] leftFields = fields;
		private String[] rightFields;

		Join(MemDataSet right, JoinType type) {
			this.right = right;
			this.type = type;
			this.rightFields = right.fields;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			pairs.add(new String[] {leftField, rightField});
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields) {
			return select(leftFields, new String[0]);
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		@Override
		public DataSet finish() {
			List<String> names = new ArrayList<>(Arrays.asList(leftFields));
			List<String> rightNames = new ArrayList<>();
			for (String name : rightFields) {
				if (!names.contains(name)) {
					rightNames.add(name);
				}
			}
			names.addAll(rightNames);
			List<Object[]> result = new ArrayList<>();
			for (Object[] l : rest()) {
				boolean matched = false;
				for (Object[] r : right.rest()) {
					boolean same = true;
					for (String[] pair : pairs) {
						same = same && QFilter.same(l[index(pair[0])], r[right.index(pair[1])]);
					}
					if (same) {
						matched = true;
						result.add(row(l, r, rightNames));
					}
				}
				if (!matched && type != JoinType.INNER) {
					result.add(row(l, null, rightNames));
				}
			}
			return new MemDataSet(names.toArray(new String[0]), result);
		}

		private Object[] row(Object[] l, Object[] r, List<String> rightNames) {
			Object[] values = new Object[leftFields.length + rightNames.size()];
			for (int i = 0; i < leftFields.length; i++) {
				values[i] = l[index(leftFields[i])];
			}
			for (int i = 0; i < rightNames.size(); i++) {
				values[leftFields.length + i] = r == null ? null : r[right.index(rightNames.get(i))];
			}
			return values;
		}
	}

	// releases the rows: a closed DataSet has none left to read
	@Override
	public void close() {
		cursor = rows.size();
	}
}
