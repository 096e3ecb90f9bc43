// Stand-in for the host platform (kd.bos): a property of an entity type, written from the plug-ins' calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	Object getDisplayName();

	Object getParent();
}
