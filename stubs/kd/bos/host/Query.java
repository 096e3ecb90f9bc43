// Stand-in for the host platform (kd.bos): finds stored records by QFilters and turns them into flat query rows, written from the plug-ins' calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class Query {
	// one selected column: the path read and the key it is given
	public static class Column {
		public final String path;
		public final String key;

		Column(String path, String key) {
			this.path = path;
			this.key = key;
		}
	}

	// a record with the current row of each entry that the query reads (null: the entry has no rows)
	private static class Line {
		final DynamicObject record;
		final Map<String, DynamicObject> entryRows;

		Line(DynamicObject record, Map<String, DynamicObject> entryRows) {
			this.record = record;
			this.entryRows = entryRows;
		}
	}

	// the stored records (not copies) that match all filters; an entry path matches if any entry row does
	public static List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject record : Store.all(entity)) {
			for (Line line : lines(record, new ArrayList<String>(), filters)) {
				if (test(line, filters)) {
					found.add(record);
					break;
				}
			}
		}
		return found;
	}

	// "a.b, a.b c, a.b as c, a.b AS c" -> columns, skipping empty fragments
	public static List<Column> columns(String fields) {
		List<Column> columns = new ArrayList<>();
		for (String field : fields == null ? new String[0] : fields.split(",")) {
			String[] words = field.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			String key = words[words.length - 1];
			columns.add(new Column(words[0], key));
		}
		return columns;
	}

	// flat rows keyed by column key, one per matching entry row when an entry is selected or filtered
	public static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters, String orderBy) {
		List<Column> columns = columns(fields);
		List<String> paths = new ArrayList<>();
		for (Column column : columns) {
			paths.add(column.path);
		}
		List<Line> matched = new ArrayList<>();
		for (DynamicObject record : Store.all(entity)) {
			for (Line line : lines(record, paths, filters)) {
				if (test(line, filters)) {
					matched.add(line);
				}
			}
		}
		sort(matched, orderBy);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Line line : matched) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (Column column : columns) {
				Object value = resolve(line, column.path);
				row.put(column.key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			rows.add(row);
		}
		return rows;
	}

	// "field desc, other asc, third" sorts by the fields' values
	private static void sort(List<Line> lines, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		String[] parts = orderBy.split(",");
		Collections.reverse(Arrays.asList(parts));
		for (String part : parts) {
			String[] words = part.trim().split("\\s+");
			final String path = words[0];
			final int sign = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -1 : 1;
			lines.sort((x, y) -> sign * order(resolve(x, path), resolve(y, path)));
		}
	}

	private static int order(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Integer c = QFilter.compare(a, b);
		return c == null ? 0 : c;
	}

	private static boolean test(Line line, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(path -> resolve(line, path))) {
					return false;
				}
			}
		}
		return true;
	}

	// one line per combination of rows of the entries that the paths or filters read
	private static List<Line> lines(DynamicObject record, List<String> paths, QFilter[] filters) {
		Set<String> entries = new LinkedHashSet<>();
		List<String> all = new ArrayList<>(paths);
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					all.addAll(filter.getProperties());
				}
			}
		}
		for (String path : all) {
			String head = path.split("\\.")[0];
			if (path.contains(".") && isEntry(record, head)) {
				entries.add(head);
			}
		}
		List<Line> lines = new ArrayList<>();
		lines.add(new Line(record, new LinkedHashMap<String, DynamicObject>()));
		for (String entry : entries) {
			Object value = record.getValues().get(entry);
			List<DynamicObject> entryRows = value instanceof DynamicObjectCollection
					? (DynamicObjectCollection) value : new ArrayList<DynamicObject>();
			List<Line> next = new ArrayList<>();
			for (Line line : lines) {
				for (DynamicObject row : entryRows.isEmpty() ? Collections.singletonList((DynamicObject) null) : entryRows) {
					Map<String, DynamicObject> current = new LinkedHashMap<>(line.entryRows);
					current.put(entry, row);
					next.add(new Line(record, current));
				}
			}
			lines = next;
		}
		return lines;
	}

	private static boolean isEntry(DynamicObject record, String field) {
		DynamicObjectType type = record.getDataEntityType();
		DynamicProperty p = type == null ? null : type.getProperty(field);
		return p != null ? p.getEntryType() != null : record.getValues().get(field) instanceof DynamicObjectCollection;
	}

	// the value of a path on a line: an entry path reads the line's entry row
	private static Object resolve(Line line, String path) {
		int dot = path.indexOf('.');
		if (dot > 0 && line.entryRows.containsKey(path.substring(0, dot))) {
			DynamicObject row = line.entryRows.get(path.substring(0, dot));
			return row == null ? null : read(row, path.substring(dot + 1));
		}
		return read(line.record, path);
	}

	private static Object read(DynamicObject o, String path) {
		Object value;
		if ("id".equals(path)) {
			value = o.getPkValue();
		} else if (!path.contains(".") && o.getValues().containsKey(path)) {
			value = o.getValues().get(path);
		} else {
			value = o.get(path);
		}
		return value instanceof LocaleString ? value.toString() : value;
	}
}
