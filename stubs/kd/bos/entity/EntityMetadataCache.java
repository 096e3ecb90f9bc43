// Stand-in for the host platform (kd.bos): the entity types, read once from the metadata file metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {
	private static Map<String, MainEntityType> types;

	public static MainEntityType getDataEntityType(String entity) {
		MainEntityType type = types().get(entity);
		if (type == null) {
			throw new IllegalArgumentException("no metadata for entity " + entity);
		}
		return type;
	}

	private static synchronized Map<String, MainEntityType> types() {
		if (types == null) {
			JSONObject json;
			try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
				json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Map<String, MainEntityType> read = new HashMap<>();
			for (String entity : json.keySet()) {
				JSONObject def = json.getJSONObject(entity);
				MainEntityType type = new MainEntityType(entity);
				JSONObject labels = def.getJSONObject("labels");
				addFields(type, def.getJSONObject("fields"), labels == null ? new JSONObject() : labels);
				JSONObject ops = def.getJSONObject("ops");
				if (ops != null) {
					for (String op : ops.keySet()) {
						type.register(op, ops.getJSONArray(op).toJavaList(String.class));
					}
				}
				read.put(entity, type);
			}
			types = read;
		}
		return types;
	}

	private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject labels) {
		if (fields == null) {
			return;
		}
		for (String name : fields.keySet()) {
			Object def = fields.get(name);
			String label = labels.getString(name);
			if (def instanceof JSONObject) {
				EntryType entry = new EntryType(name);
				addFields(entry, (JSONObject) def, labels);
				type.addProperty(new DynamicProperty(type, name, "entry", null, entry, label));
			} else if (Arrays.asList("text", "int", "long", "decimal", "date", "boolean").contains(def.toString())) {
				type.addProperty(new DynamicProperty(type, name, def.toString(), null, null, label));
			} else {
				type.addProperty(new DynamicProperty(type, name, "ref", def.toString(), null, label));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
