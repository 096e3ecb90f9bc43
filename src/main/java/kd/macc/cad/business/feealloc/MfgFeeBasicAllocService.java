package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 基本生产费用分配服务
 */
public class MfgFeeBasicAllocService {

    /**
     * 删除基本生产分配单关联的下游单据: the in-cost-center allocation bills (cad_mfgfeeallocco) of the
     * group and, when delCarryBill, the cost carry-forward bills (eca_costcarrybill) pushed from them
     * that have no voucher.
     */
    public void delRelateBills(MfgFeeAllocImportParam param, boolean delCarryBill) {
        QFilter[] filters = getGroupFilters(param, "cad_mfgfeeallocco");
        List<Object> ids = new ArrayList<>(16);
        // The ids are read before deleting because the carry-forward bills are found by srcbillid
        // after the allocation bills are gone.
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeeallocco", "id", filters)) {
            ids.add(row.getLong("id"));
        }
        // With no allocation bills in the group, nothing is deleted, carry-forward bills included.
        if (ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("cad_mfgfeeallocco", new QFilter[] {new QFilter("id", "in", ids)});
        if (delCarryBill) {
            QFilter carryFilter = new QFilter("srcbillid", "in", ids);
            carryFilter.and(new QFilter("billtype", "=", "cad_mfgfeeallocco"));
            // A single space marks a bill without a voucher. Carry-forward bills with a voucher
            // number are kept.
            carryFilter.and(new QFilter("vouchernum", "=", " "));
            DeleteServiceHelper.delete("eca_costcarrybill", carryFilter.toArray());
        }
    }

    /**
     * 分配单的分组条件: the bills of entityNumber in the group's org, cost account and period (and
     * plan scheme for a plan entity), of the same app; for a multi-factory org only those of the
     * cost centers of the group's manufacturing orgs.
     */
    static QFilter[] getGroupFilters(MfgFeeAllocImportParam param, String entityNumber) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", param.getOrg()));
        filters.add(new QFilter("costaccount", "=", param.getCostaccount()));
        filters.add(new QFilter("period", "=", param.getPeriod()));
        // Only plan forms are filtered by plan scheme.
        if (MfgFeeNonProdAllocService.isPlanEntity(entityNumber)) {
            filters.add(new QFilter("planscheme", "=", param.getPlanscheme()));
        }
        // A blank appnum adds no condition, so bills of every app match.
        if (StringUtils.isNotBlank(param.getAppnum())) {
            filters.add(new QFilter("appnum", "=", param.getAppnum()));
        }
        // The cost center condition applies only to multi-factory orgs. Null ids are passed as an
        // empty set.
        if (param.isEnableFactory()) {
            filters.add(new QFilter("costcenter", "in",
                    param.getCostCenterIds() == null ? new HashSet<Long>() : param.getCostCenterIds()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
