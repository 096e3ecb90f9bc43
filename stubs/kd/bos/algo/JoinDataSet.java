// Stand-in for the host platform (kd.bos): a DataSet join being built (on, select, finish), written from the plug-ins' calls.
package kd.bos.algo;

public interface JoinDataSet {
	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
