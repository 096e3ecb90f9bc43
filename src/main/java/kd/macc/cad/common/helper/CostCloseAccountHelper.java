package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本关账帮助类
 */
public class CostCloseAccountHelper {

    /**
     * 生产组织+成本账簿+期间是否已成本关账: true when a close record (cal_closeaccount) of the
     * accounting org, manufacturing org, cost account and period is marked closed.
     */
    public static boolean checkIsCloseAccount(Long orgId, Long manuorgId, Long costaccountId, Long periodId) {
        // All four keys must match. A closed record of the same account and period but another
        // manufacturing org does not count.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("manuorg", "=", manuorgId));
        filter.and(new QFilter("costaccount", "=", costaccountId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("isclose", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cal_closeaccount", filter.toArray());
    }
}
