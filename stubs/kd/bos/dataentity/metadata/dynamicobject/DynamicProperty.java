// Stand-in for the host platform (kd.bos): one field of an entity, as the metadata file declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String kind;
	private final String refEntity;
	private final EntryType entryType;
	private final String displayName;
	private final DynamicObjectType parent;

	public DynamicProperty(DynamicObjectType parent, String name, String kind, String refEntity, EntryType entryType, String displayName) {
		this.parent = parent;
		this.name = name;
		this.kind = kind;
		this.refEntity = refEntity;
		this.entryType = entryType;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public Object getDisplayName() {
		return displayName == null ? name : displayName;
	}

	public Object getParent() {
		return parent;
	}

	public String getKind() {
		return kind;
	}

	public String getRefEntity() {
		return refEntity;
	}

	public EntryType getEntryType() {
		return entryType;
	}
}
