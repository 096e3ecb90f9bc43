// Stand-in for the host platform (kd.bos): the log of an import: messages by row and the count of failed rows, written from the plug-ins' calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
	private final Map<Integer, List<String>> messages = new TreeMap<>();
	private int failed;

	public ImportLogger log(int rowIndex, String message) {
		messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
		return this;
	}

	public ImportLogger fail() {
		failed++;
		return this;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	/** The messages logged, by row index. */
	public Map<Integer, List<String>> getMessages() {
		return messages;
	}

	public static class ImportLog {
		private final String message;

		public ImportLog(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
