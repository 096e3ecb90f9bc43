// Stand-in for the host platform (kd.bos): opens transactions over the in-memory store, written from the plug-ins' calls.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
	static final Deque<TXHandle> OPEN = new ArrayDeque<>();

	/** Joins the transaction open now, or opens one. */
	public static TXHandle required() {
		return new TXHandle(OPEN.peek());
	}

	/**
	 * Opens a transaction of its own. Its writes are not kept apart from an outer transaction:
	 * an outer roll-back undoes them too.
	 */
	public static TXHandle requiresNew() {
		return new TXHandle(null);
	}
}
