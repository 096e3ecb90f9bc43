// Stand-in for the host platform (kd.bos): one row of a DataSet, read by column name, written from the plug-ins' calls.
package kd.bos.algo;

import java.util.Date;

public interface Row {
	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
