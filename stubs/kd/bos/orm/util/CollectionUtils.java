// Stand-in for the host platform (kd.bos): a collection test, written from the plug-ins' calls.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
