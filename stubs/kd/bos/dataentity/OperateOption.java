// Stand-in for the host platform (kd.bos): the options of one operation call (none are read), written from the plug-ins' calls.
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}
}
