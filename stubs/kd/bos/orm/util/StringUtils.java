// Stand-in for the host platform (kd.bos): a string test, written from the plug-ins' calls.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}
}
