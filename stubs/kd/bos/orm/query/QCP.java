// Stand-in for the host platform (kd.bos): the names of the QFilter operators, written from the plug-ins' calls.
package kd.bos.orm.query;

/**
 * Only four of the platform's operator names are defined here.
 */
public class QCP {
	public static final String equals = "=";
	public static final String in = "in";
	public static final String not_equals = "!=";
	public static final String large_than = ">";
}
