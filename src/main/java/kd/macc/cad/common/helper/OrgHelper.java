package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织相关查询
 */
public class OrgHelper {

    /**
     * 核算组织是否启用了多工厂核算: one of its cost accounts (cal_bd_costaccount.calorg) has
     * enablemulfactory set.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // A null org gives false without querying.
        if (orgId == null) {
            return false;
        }
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        // One matching account is enough; the org's other accounts may have it cleared.
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[] {filter});
    }

    /**
     * 当前用户有权限的核算组织: the accounting orgs (bos_org.fisaccounting) among the user's
     * permitted orgs; a user not restricted to any org gets every accounting org.
     */
    public static List<Long> getHasPermAccountOrgIds(String entityNumber, String appNum) {
        long userId = RequestContext.get().getCurrUserId();
        // Permitted orgs are read once, before the loop over all accounting orgs.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = new ArrayList<>(10);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                new QFilter[] {new QFilter("fisaccounting", "=", Boolean.TRUE)})) {
            long orgId = org.getLong("id");
            // An empty permission list is read as no org restriction, so every accounting org is
            // returned.
            if (permOrgIds.isEmpty() || permOrgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 多工厂生产组织转成本中心: the cost centers that the relation table cad_manuorgcenter (核算组织,
     * 生产组织, 成本中心, 应用) links to the manufacturing orgs under the accounting org; empty when
     * none.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appnum) {
        Set<Long> centerIds = new HashSet<>(10);
        // Any missing input gives an empty set without querying, so an empty "in" list is never
        // sent.
        if (orgId == null || manuOrgIds == null || manuOrgIds.isEmpty()) {
            return centerIds;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("manuorg", "in", manuOrgIds));
        // Only relations of the given app count; the same manufacturing org may map to other
        // centers under another app.
        filter.and(new QFilter("appnum", "=", appnum));
        for (DynamicObject row : QueryServiceHelper.query("cad_manuorgcenter", "costcenter", filter.toArray())) {
            // The set drops centers shared by several manufacturing orgs; order is not kept.
            centerIds.add(row.getLong("costcenter"));
        }
        return centerIds;
    }
}
