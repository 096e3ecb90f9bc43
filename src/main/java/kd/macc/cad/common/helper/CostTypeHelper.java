package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型帮助类
 */
public class CostTypeHelper {

    /**
     * 成本类型是否启用物料版本(cad_costtype.isusematversion); an empty id gives false.
     */
    public static boolean isUseMatVersion(long costTypeId) {
        if (costTypeId == 0L) {
            return false;
        }
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isusematversion",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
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
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
