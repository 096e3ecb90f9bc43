// Stand-in for the host platform (kd.bos): a saved filter: rows of field, compare type and value, written from the plug-ins' calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow;
	}

	/** One condition: the field's path, the compare operator ("=", "!=", ">", "in", ...) and the value. */
	public static class SimpleFilterRow {
		private String fieldName;
		private String compareType;
		private Object value;

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
