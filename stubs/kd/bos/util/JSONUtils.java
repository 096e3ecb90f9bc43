// Stand-in for the host platform (kd.bos): reads JSON text into a Java type, written from the plug-ins' calls.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {
	/** The JSON text as an instance of clazz (a map for a JSON object); text that is not JSON throws IOException. */
	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		try {
			return JSON.parseObject(json, clazz);
		} catch (JSONException e) {
			throw new IOException("not JSON: " + json, e);
		}
	}
}
