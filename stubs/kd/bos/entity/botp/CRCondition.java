// Stand-in for the host platform (kd.bos): a conversion-rule condition: a saved filter plus an expression, written from the plug-ins' calls.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
	private FilterCondition filterCondition;
	private String expression = "";

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
