// Stand-in for the host platform (kd.bos): the current user and organisation of the request.
package kd.bos.context;

public class RequestContext {
	/**
	 * One context is shared by all threads here; the platform keeps a separate one per request
	 * thread.
	 */
	private static final RequestContext current = new RequestContext();
	private long userId;
	private long orgId;

	public static RequestContext get() {
		return current;
	}

	public static void set(long userId, long orgId) {
		current.userId = userId;
		current.orgId = orgId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getCurrUserId() {
		return userId;
	}

	public long getOrgId() {
		return orgId;
	}
}
