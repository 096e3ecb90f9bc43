// Stand-in for the host platform (kd.bos): new ids, from the in-memory store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
	public static long genLongId(String table) {
		return Store.newId();
	}
}
