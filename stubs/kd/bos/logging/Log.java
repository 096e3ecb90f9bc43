// Stand-in for the host platform (kd.bos): a logger.
package kd.bos.logging;

/**
 * The platform's Log also has debug and warn methods, which this stub leaves out.
 */
public interface Log {
	void info(String message);

	void info(String format, Object... args);

	void error(String message);

	void error(String message, Throwable e);

	void error(String format, Object... args);

	void error(Throwable e);
}
