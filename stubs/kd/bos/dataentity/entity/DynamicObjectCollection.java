// Stand-in for the host platform (kd.bos): the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType rowType;
	private final transient DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
		this.rowType = rowType;
		this.parent = parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	public DynamicObjectType getRowType() {
		return rowType;
	}

	public DynamicObject getParent() {
		return parent;
	}
}
