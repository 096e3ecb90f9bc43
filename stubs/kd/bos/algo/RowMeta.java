// Stand-in for the host platform (kd.bos): the column names of a DataSet, written from the plug-ins' calls.
package kd.bos.algo;

public interface RowMeta {
	String[] getFieldNames();
}
