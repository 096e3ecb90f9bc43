// Stand-in for the host platform (kd.bos): one selected bill of a list, by its pk, written from the plug-ins' calls.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
