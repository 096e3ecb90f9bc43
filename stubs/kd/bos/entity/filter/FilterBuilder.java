// Stand-in for the host platform (kd.bos): builds QFilters from a saved filter on an entity, written from the plug-ins' calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;
	private final List<QFilter> qFilters = new ArrayList<>();

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	/** One QFilter per filter row, in order. */
	public void buildFilter() {
		qFilters.clear();
		if (condition != null) {
			for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
				qFilters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
			}
		}
	}

	/** The filters that buildFilter made. */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** The rows' conditions joined with and, as one new filter; null when there are none. */
	public QFilter getQFilter() {
		QFilter result = null;
		if (condition != null) {
			for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
				QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
				result = result == null ? filter : result.and(filter);
			}
		}
		return result;
	}
}
