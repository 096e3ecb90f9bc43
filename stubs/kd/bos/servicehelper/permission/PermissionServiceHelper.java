// Stand-in for the host platform (kd.bos): the permission service: a user's permitted orgs, answered from the store's perm_userorg records (user, org), written from the plug-ins' calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	/** The orgs that perm_userorg grants the user; a user with no rows there is not restricted (empty list). */
	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : Store.all("perm_userorg")) {
			if (row.getLong("user_id") == userId && !orgIds.contains(row.getLong("org_id"))) {
				orgIds.add(row.getLong("org_id"));
			}
		}
		return new HasPermOrgResult(orgIds);
	}
}
