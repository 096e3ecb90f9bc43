// Stand-in for the host platform (kd.bos): a transaction over the in-memory store; marked for roll-back, it restores the store on close, written from the plug-ins' calls.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
	private final TXHandle joined;
	private final Object snapshot;
	private boolean rollback;

	TXHandle(TXHandle joined) {
		this.joined = joined;
		this.snapshot = joined == null ? Store.snapshot() : null;
		TX.OPEN.push(this);
	}

	public void markRollback() {
		if (joined != null) {
			joined.markRollback();
		} else {
			rollback = true;
		}
	}

	/** True when this transaction (or the one it joined) is marked for roll-back. */
	public boolean isRollback() {
		return joined != null ? joined.isRollback() : rollback;
	}

	@Override
	public void close() {
		TX.OPEN.remove(this);
		if (joined == null && rollback) {
			Store.restore(snapshot);
		}
	}
}
