package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 成本类型帮助类
 */
public class CostTypeHelper {

    /**
     * 成本类型是否启用物料版本(cad_costtype.isusematversion); an empty id gives false.
     */
    public static boolean isUseMatVersion(long costTypeId) {
        // Zero stands for an unset cost type, so no query is issued.
        if (costTypeId == 0L) {
            return false;
        }
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isusematversion",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // A missing cost type reads as not using material versions, the same as a cleared flag.
        return costType != null && costType.getBoolean("isusematversion");
    }

    /**
     * 根据核算成本类型查询核算组织: the accounting orgs (cal_bd_costtypeorg.calorg) that use the
     * cost type, each once, in the order stored; empty when none.
     */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            long orgId = row.getLong("calorg");
            // Rows with no org (0) and repeated orgs are skipped, so each org appears once in
            // first-seen order.
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 成本类型对应的成本账簿是否同时存在启用多工厂和未启用多工厂: the cost accounts that the cost
     * types use (cal_bd_costtypeorg in business status 1, effective now) are read for
     * enablemulfactory; true when both values occur, false otherwise (also with no account).
     */
    public static Boolean costAccountIsExistMult(List<Object> costTypeIds) {
        Date now = TimeServiceHelper.now();
        // Only rows in business status 1 whose window holds now count: effectdate <= now <
        // invaliddate, so a row expiring exactly now is left out.
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "in", costTypeIds),
                new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", now),
                new QFilter("invaliddate", ">", now)};
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount", filters)) {
            costAccountIds.add(row.getLong("costaccount"));
        }
        // With no account there is nothing to compare, so false is returned without the second
        // query.
        if (costAccountIds.isEmpty()) {
            return Boolean.FALSE;
        }
        Set<Boolean> mulFactory = new HashSet<>(2);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "enablemulfactory",
                new QFilter[]{new QFilter("id", "in", costAccountIds)})) {
            mulFactory.add(account.getBoolean("enablemulfactory"));
        }
        // The set holds at most true and false, so size 2 means both occur; a single account
        // always gives false.
        return mulFactory.size() > 1;
    }
}
