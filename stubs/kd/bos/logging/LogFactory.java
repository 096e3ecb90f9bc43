// Stand-in for the host platform (kd.bos): loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		final String name = type.getSimpleName();
		// Drops info messages and format arguments, unlike the platform's logger.
		return new Log() {
			public void info(String message) {
			}

			public void info(String format, Object... args) {
			}

			public void error(String message) {
				System.err.println(name + ": " + message);
			}

			public void error(String message, Throwable e) {
				System.err.println(name + ": " + message + ": " + e);
			}

			public void error(String format, Object... args) {
				System.err.println(name + ": " + format);
			}

			public void error(Throwable e) {
				System.err.println(name + ": " + e);
			}
		};
	}
}
