package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿帮助类
 */
public class CostAccountHelper {

    /**
     * 账簿是否启用多工厂: the cost account's enablemulfactory flag (cal_bd_costaccount); false when
     * the account is not found.
     */
    public static Boolean isEnableMulFactory(Long costaccountId) {
        QFilter filter = new QFilter("id", "=", costaccountId);
        // The flag is checked in the query, so a missing account and an account with the flag off
        // both give false.
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /**
     * 核算组织启用标准成本核算的成本账簿: the cost accounts of the org's enabled rows in
     * sca_startstdcost (启用标准成本核算); standard costing is kept by the sca app only, so another
     * app gets an empty list.
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        List<Long> costAccountIds = new ArrayList<>(10);
        // A null org also gives an empty list.
        if (orgId == null || !"sca".equals(appNum)) {
            return costAccountIds;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                filter.toArray())) {
            long costAccountId = row.getLong("costaccount");
            // Rows without a cost account are skipped. Each account appears once, in query order.
            if (costAccountId != 0L && !costAccountIds.contains(costAccountId)) {
                costAccountIds.add(costAccountId);
            }
        }
        return costAccountIds;
    }
}
