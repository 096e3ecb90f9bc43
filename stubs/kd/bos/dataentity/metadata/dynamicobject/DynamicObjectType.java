// Stand-in for the host platform (kd.bos): the type of a DynamicObject: its name and declared fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection result = new DataEntityPropertyCollection();
		result.addAll(properties.values());
		return result;
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}
}
