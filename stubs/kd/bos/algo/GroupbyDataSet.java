// Stand-in for the host platform (kd.bos): a DataSet grouping being built (max, finish), written from the plug-ins' calls.
package kd.bos.algo;

public interface GroupbyDataSet {
	GroupbyDataSet max(String field);

	DataSet finish();
}
