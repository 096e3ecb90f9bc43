package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * 非生产类费用分配服务
 */
public class MfgFeeNonProdAllocService {

    /**
     * 下游分配单是否已生成凭证: true when a bill of entityNumber in any of the groups has a voucher
     * number (the module stores " " for none).
     */
    public boolean isBillGenVounums(List<MfgFeeAllocImportParam> params, String entityNumber) {
        for (MfgFeeAllocImportParam param : params) {
            QFilter[] filters = MfgFeeBasicAllocService.getGroupFilters(param, entityNumber);
            // The group conditions are copied into a longer array with the voucher condition added
            // last.
            QFilter[] voucherFilters = new QFilter[filters.length + 1];
            System.arraycopy(filters, 0, voucherFilters, 0, filters.length);
            voucherFilters[filters.length] = new QFilter("vouchernum", "!=", " ");
            // This stops at the first group that has a voucher. An empty list gives false.
            if (QueryServiceHelper.exists(entityNumber, voucherFilters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除非生产类费用分配单关联的下游单据: the auxiliary- and basic-production allocation bills of
     * the group (their plan forms for a plan bill) and, for actual bills, the in-cost-center
     * allocations with their carry-forward bills; the non-production bills themselves too when
     * delNonProdBill.
     */
    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam param, boolean delNonProdBill) {
        // The param's entity type decides whether plan or actual forms are deleted.
        boolean plan = isPlanEntity(param.getEntityType());
        if (delNonProdBill) {
            String nonProdEntity = plan ? "cad_plannonprodalloc" : "cad_nonprodalloc";
            DeleteServiceHelper.delete(nonProdEntity, MfgFeeBasicAllocService.getGroupFilters(param, nonProdEntity));
        }
        // Each form gets its own group filter because only plan forms add the plan scheme
        // condition.
        String[] relaEntities = plan ? new String[] {"cad_planauxprodalloc", "cad_planbasicalloc"}
                : new String[] {"cad_auxprodalloc", "cad_basicalloc"};
        for (String relaEntity : relaEntities) {
            DeleteServiceHelper.delete(relaEntity, MfgFeeBasicAllocService.getGroupFilters(param, relaEntity));
        }
        // Only actual groups go on to delete the in-cost-center allocations and their
        // carry-forward bills without a voucher.
        if (!plan) {
            new MfgFeeBasicAllocService().delRelateBills(param, true);
        }
    }

    /**
     * 计划费用分配单: the plan forms carry a plan scheme.
     */
    static boolean isPlanEntity(String entityNumber) {
        // cad_planfeebill also counts as plan, so its group conditions include the plan scheme.
        return "cad_plannonprodalloc".equals(entityNumber) || "cad_planauxprodalloc".equals(entityNumber)
                || "cad_planbasicalloc".equals(entityNumber) || "cad_planfeebill".equals(entityNumber);
    }
}
