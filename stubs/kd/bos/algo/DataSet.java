// Stand-in for the host platform (kd.bos): a set of rows read once, with the operations the plug-ins chain on it, written from the plug-ins' calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
	RowMeta getRowMeta();

	DataSet copy();

	DataSet filter(String expression);

	DataSet select(String... fields);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet right, JoinType type);

	JoinDataSet leftJoin(DataSet right);

	boolean isEmpty();

	@Override
	void close();
}
