package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 引入帮助类
 */
public class ImportServiceHelper {

    /**
     * 根据核算组织获取用户有权限的生产组织: the manufacturing orgs (function "04") that the
     * accounting org (function "10") has a delegation with, itself included when it produces, kept
     * to the user's permitted orgs (all of them for a user not restricted to any org).
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityNumber, String appnum) {
        List<Long> manuOrgIds = new ArrayList<>(10);
        // A null org gives an empty list without calling the org service.
        if (accountOrgId == null) {
            return manuOrgIds;
        }
        boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(accountOrgId, "04");
        List<Long> toOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", accountOrgId, isProduce);
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId())
                .getHasPermOrgs();
        for (Long orgId : toOrgIds) {
            // An empty permission list is read as no org restriction, so every delegated org is
            // kept; order follows getAllToOrg.
            if (permOrgIds.isEmpty() || permOrgIds.contains(orgId)) {
                manuOrgIds.add(orgId);
            }
        }
        return manuOrgIds;
    }
}
