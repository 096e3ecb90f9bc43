// Stand-in for the host platform (kd.bos): turns JSON text into objects and back, written from the plug-ins' calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	/** The JSON text as an instance of clazz; null for empty text. */
	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return json == null || json.trim().isEmpty() ? null : JSON.parseObject(json, clazz);
	}

	/** The object as JSON text (a set or list as a JSON array). */
	public static String toJsonString(Object object) {
		return JSON.toJSONString(object);
	}
}
