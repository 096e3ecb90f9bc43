package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 成本更新帮助类
 */
public class CostUpdateHelper {

    /**
     * 成本类型对应的核算组织、成本账簿(cal_bd_costtypeorg 业务状态为1且当前生效)
     */
    private static DynamicObjectCollection getCostTypeOrgs(Long costTypeId) {
        Date now = TimeServiceHelper.now();
        // Window is effectdate <= now < invaliddate, and only rows in business status 1 count.
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "=", costTypeId),
                new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", now),
                new QFilter("invaliddate", ">", now)};
        return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
    }

    /**
     * 成本类型是否按期更新: "true" when the cost parameter (cad_sysparam of the sca app, cost account
     * tab) of one of the org and cost account pairs that use the cost type has isupdatebyperiod
     * set, else "false".
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        // Stops at the first org and account pair whose parameter is set; the order of pairs does
        // not change the result.
        for (DynamicObject costTypeOrg : getCostTypeOrgs(costTypeId)) {
            QFilter[] filters = new QFilter[]{new QFilter("appnum", "=", "sca"),
                    new QFilter("tab", "=", "costaccounttabpage"),
                    new QFilter("org", "=", costTypeOrg.getLong("calorg")),
                    new QFilter("costaccount", "=", costTypeOrg.getLong("costaccount")),
                    new QFilter("isupdatebyperiod", "=", Boolean.TRUE)};
            // One existence query per org and account pair.
            if (QueryServiceHelper.exists("cad_sysparam", filters)) {
                return Boolean.TRUE.toString();
            }
        }
        return Boolean.FALSE.toString();
    }

    /**
     * 成本类型是否按期更新
     */
    public static boolean isUpdateByPeriod(Long costTypeId) {
        // Parses the string form so both methods share one rule; Boolean.parseBoolean ignores
        // case, so only "true" gives true.
        return Boolean.parseBoolean(getIsUpdateByPeriod(costTypeId));
    }

    /**
     * 是否更新本层(分量)成本: true when an application (cad_costupdatenew) from the source to the
     * target cost type that is not updated yet has iscalccurlevel set.
     */
    public static Boolean isUpdateCurLevel(Long srcCostTypeId, Long targetCostTypeId) {
        QFilter[] filters = new QFilter[]{new QFilter("srccosttype", "=", srcCostTypeId),
                new QFilter("targetcosttype", "=", targetCostTypeId),
                new QFilter("updatestatus", "=", "N"),
                new QFilter("iscalccurlevel", "=", Boolean.TRUE)};
        // updatestatus N keeps only applications not yet updated; an updated application with the
        // flag set does not count.
        return QueryServiceHelper.exists("cad_costupdatenew", filters);
    }

    /**
     * 成本类型对应成本账簿的当前期间: the current period ids of the cost accounts that use the cost
     * type, each once, ascending; empty when none is set.
     */
    public static List<Long> getPeriodIds(Long costTypeId) {
        List<Long> periodIds = new ArrayList<>(10);
        for (DynamicObject costTypeOrg : getCostTypeOrgs(costTypeId)) {
            // One lookup per org and account row, so an account used by several orgs is read
            // again.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costTypeOrg.getLong("costaccount"));
            // Accounts with no current period are skipped; several accounts on the same period add
            // it once.
            if (period != null && !periodIds.contains(period.getLong("id"))) {
                periodIds.add(period.getLong("id"));
            }
        }
        // Order is by id value, which need not be the periods' date order.
        Collections.sort(periodIds);
        return periodIds;
    }
}
