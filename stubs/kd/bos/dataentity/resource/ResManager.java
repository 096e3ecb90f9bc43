// Stand-in for the host platform (kd.bos): localised texts; the default text is the only language here.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
		return text;
	}

	public static String LoadKDString(String text, String resourceId) {
		return text;
	}
}
