// Stand-in for the host platform (kd.bos): the orgs a user has permission on, as the permission service answers.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(List<Long> hasPermOrgs) {
		this.hasPermOrgs = hasPermOrgs;
	}

	/** The permitted org ids; empty when the user is not restricted to any orgs. */
	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
