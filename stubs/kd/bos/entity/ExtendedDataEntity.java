// Stand-in for the host platform (kd.bos): one record of an operation as validators see it, written from the plug-ins' calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int index;

	public ExtendedDataEntity(DynamicObject dataEntity, int index) {
		this.dataEntity = dataEntity;
		this.index = index;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	/** Position of the record in the records the operation was called with. */
	public int getDataEntityIndex() {
		return index;
	}
}
