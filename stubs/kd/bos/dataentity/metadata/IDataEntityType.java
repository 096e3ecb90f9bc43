// Stand-in for the host platform (kd.bos): an entity type, written from the plug-ins' calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();
}
