// Stand-in for the host platform (kd.bos): an entity's type, with the plug-ins registered on its operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	private final Map<String, List<String>> registered = new HashMap<>();

	public MainEntityType(String name) {
		super(name);
	}

	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (DynamicProperty p : properties.values()) {
			fields.put(p.getName(), p);
		}
		for (DynamicProperty p : properties.values()) {
			if (p.getEntryType() != null) {
				for (IDataEntityProperty sub : p.getEntryType().getProperties()) {
					fields.putIfAbsent(sub.getName(), sub);
				}
			}
		}
		return fields;
	}

	public IDataEntityProperty findProperty(String name) {
		return getFields().get(name);
	}

	public List<String> getRegistered(String opKey) {
		List<String> classes = registered.get(opKey);
		return classes == null ? Collections.<String>emptyList() : classes;
	}

	public void register(String opKey, List<String> classes) {
		registered.put(opKey, new ArrayList<>(classes));
	}
}
