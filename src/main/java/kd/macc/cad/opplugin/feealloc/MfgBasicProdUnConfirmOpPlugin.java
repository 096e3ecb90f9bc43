/*
 * Unconfirms fee bills, moving them from confirmed back to allocated. validateAll first blocks the
 * whole batch when downstream allocation bills built from the same org, account, period and plan
 * scheme already have vouchers. Per bill it requires confirmed status and no voucher. After the
 * transaction bills are reset to allocated with bill status "A". For non-plan entities the related
 * downstream bills are deleted before the batch is saved. getAllocImportParams groups bills into
 * one parameter per org, account, period and plan scheme, and both the downstream check and the
 * deletion use it.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;

public class MfgBasicProdUnConfirmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocstatus");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("billstatus");
        fieldKeys.add("vouchernum");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
        fieldKeys.add("appnum");
        fieldKeys.add("planscheme");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MfgAllocBaseValidator() {

            @Override
            public boolean validateAll(ExtendedDataEntity[] dataEntities) {
                /**
                 * 是否允许反确认
                 * 最下级单据已生成凭证，则不允许反确认，就错误提示：下游的分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。
                 */
                if(!isPlanMfg(getEntityKey())) {
                    // Unwraps the extended entities so the same grouping helper serves both
                    // validation and the post-transaction deletion.
                    DynamicObject[] billEntitys = new DynamicObject[dataEntities.length];
                    for (int i = 0; i < dataEntities.length; i++) {
                        billEntitys[i] = dataEntities[i].getDataEntity();
                    }

                    List<MfgFeeAllocImportParam> importParams = getAllocImportParams(billEntitys);
                    MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
                    // Asks whether any "cad_mfgfeeallocco" bill matching the grouped parameters
                    // already has a voucher number.
                    if (service.isBillGenVounums(importParams, "cad_mfgfeeallocco")) {
                        String tip = ResManager.loadKDString("下游的分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。",
                                "MfgBasicProdUnConfirmOpPlugin_0", "macc-cad-opplugin", new Object[0]);
                        // Every bill in the batch gets the error, even bills whose own group has
                        // no voucher, because the check covers the batch as a whole.
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            this.addErrorMessage(dataEntity, tip);
                        }
                        // Returning false makes the base validator skip the common and per-bill
                        // checks for all bills.
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void validate(ExtendedDataEntity dataEntity) {
                // No return after this error, so a bill can get both the status error and the
                // voucher error.
                if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dataEntity.getDataEntity().getString("allocstatus"))) {
                    String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。",
                            "MfgBasicProdUnConfirmOpPlugin_1", "macc-cad-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, tips);
                }
                // 非计划成本支持
                if(!isPlanMfg(getEntityKey())) {
                    String voucherNum = dataEntity.getDataEntity().getString("vouchernum");
                    // A voucher number of a single space counts as no voucher; any other non-empty
                    // value blocks the bill.
                    if (StringUtils.isNotEmpty(voucherNum) && !" ".equals(voucherNum)) {
                        String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。",
                                "MfgBasicProdUnConfirmOpPlugin_2", "macc-cad-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntity, tips);
                    }
                }

            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Date curDate = new Date();
        Long curUserId = Long.parseLong(RequestContext.get().getUserId());
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            dyn.set("billstatus", "A");
            dyn.set("modifytime", curDate);
            dyn.set("modifier_id", curUserId);
        }
        // Uses the entity type's name rather than the validator's entity key, with the same plan
        // list as the base validator.
        if(!isPlanMfg(billEntityType.getName())) {
            // Related bills are removed before the updated bills are saved, both inside the
            // closing phase of the same operation.
            deleteRelaBill(e.getDataEntities());
        }
        SaveServiceHelper.save(e.getDataEntities());
    }

    /**
     * 删除反确认单据关联的下游单据
     * @param billEntitys
     */
    private void deleteRelaBill(DynamicObject[] billEntitys) {
        List<MfgFeeAllocImportParam> importParams = getAllocImportParams(billEntitys);
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        for(MfgFeeAllocImportParam importParam : importParams) {
            // One delete call per grouping key, each with that group's production orgs or cost
            // centers.
            service.delRelateBills(importParam, true);
        }
    }

    private List<MfgFeeAllocImportParam> getAllocImportParams(DynamicObject[] billEntitys){
        Map<String, MfgFeeAllocImportParam> dtoMap = new HashMap<>(16);
        for (DynamicObject dyn : billEntitys) {
            Long orgId = dyn.getLong("org.id");
            Long costaccountId = dyn.getLong("costaccount.id");
            Long planschemeId = dyn.getLong("planscheme.id");
            Long periodId = dyn.getLong("period.id");
            // Bills with org 1, account 2, period 3 and plan scheme 0 share the key "1@2@3@0" and
            // so fill one parameter.
            String key = String.format("%s@%s@%s@%s", orgId, costaccountId, periodId, planschemeId);
            MfgFeeAllocImportParam dto = dtoMap.computeIfAbsent(key, t -> new MfgFeeAllocImportParam());
            dto.setOrg(orgId);
            dto.setCostaccount(costaccountId);
            dto.setPeriod(periodId);
            // Overwritten by each bill in the group, so the last bill's appnum wins.
            dto.setAppnum(dyn.getString("appnum"));

            if (dto.getManuorg() == null) {
                dto.setManuorg(new ArrayList<>());
            }
            Long manuorg = dyn.getLong("manuorg.id");
            // Production org ids are collected without duplicates: bills with manuorg 5, 6 and 5
            // give [5, 6].
            if (!dto.getManuorg().contains(manuorg)) {
                dto.getManuorg().add(manuorg);
            }
            // This provisional true is replaced in the loop below by the org's actual
            // multi-factory setting.
            dto.setEnableFactory(true);
            dto.setPlanscheme(planschemeId);
        }

        List<MfgFeeAllocImportParam> importParams = new ArrayList<>(dtoMap.values());
        for (MfgFeeAllocImportParam dto : importParams) {
            // 判断组织是否启用多工厂
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
            dto.setEnableFactory(enableMulFactory);
            if (enableMulFactory) { // 多工厂生产组织转成本中心
                // For multi-factory orgs the collected production orgs are mapped to cost center
                // ids under "sca".
                dto.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(dto.getOrg(), dto.getManuorg(), "sca"));
            }
        }
        return importParams;
    }

    public boolean isPlanMfg(String entity) {
        if ("cad_plannonprodalloc".equals(entity) || "cad_planauxprodalloc".equals(entity)
                || "cad_planbasicalloc".equals(entity) || "cad_planfeebill".equals(entity)) {
            return true;
        }
        return false;
    }
}
