// Stand-in for the host platform (kd.bos): the organisation service: org functions, the org tree's root and the relations between orgs, answered from the store's bos_org and bos_orgrelation records, written from the plug-ins' calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

	/** Whether the org has the function (view type) code, e.g. "10" accounting, "04" production: bos_org.orgfunctions is a comma list of codes. */
	public static boolean checkOrgFunction(long orgId, String function) {
		DynamicObject org = Store.get("bos_org", orgId);
		if (org == null || org.getString("orgfunctions") == null) {
			return false;
		}
		return Arrays.asList(org.getString("orgfunctions").replace(" ", "").split(",")).contains(function);
	}

	/**
	 * The orgs of view type toViewType that org orgId reaches in view type fromViewType
	 * (bos_orgrelation rows fromorg/fromviewtype -> toorg/toviewtype), and orgId itself first when
	 * includeSelf.
	 */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
		List<Long> orgIds = new ArrayList<>();
		if (includeSelf) {
			orgIds.add(orgId);
		}
		for (DynamicObject relation : Store.all("bos_orgrelation")) {
			long toOrg = relation.getLong("toorg_id");
			if (relation.getLong("fromorg_id") == orgId && fromViewType.equals(relation.getString("fromviewtype"))
					&& toViewType.equals(relation.getString("toviewtype")) && !orgIds.contains(toOrg)) {
				orgIds.add(toOrg);
			}
		}
		return orgIds;
	}

	/** The orgs among orgIds that have the function (duty) code, in the order given. */
	public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
		List<Long> result = new ArrayList<>();
		for (Long orgId : orgIds) {
			if (orgId != null && checkOrgFunction(orgId, duty)) {
				result.add(orgId);
			}
		}
		return result;
	}

	/** Every stored org that has the function (duty) code. */
	public static List<Long> getAllOrg(String duty) {
		List<Long> result = new ArrayList<>();
		for (DynamicObject org : Store.all("bos_org")) {
			if (checkOrgFunction(org.getLong("id"), duty)) {
				result.add(org.getLong("id"));
			}
		}
		return result;
	}

	/** The root of the org tree: the first stored org with no parent org (bos_org.parent); 0 when there is none. */
	public static long getRootOrgId() {
		for (DynamicObject org : Store.all("bos_org")) {
			if (org.getLong("parent_id") == 0L) {
				return org.getLong("id");
			}
		}
		return 0L;
	}
}
