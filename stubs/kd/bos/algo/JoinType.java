// Stand-in for the host platform (kd.bos): the kinds of DataSet join, written from the plug-ins' calls.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
