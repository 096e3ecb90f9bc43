/*
 * Validates plan resource bills before they are saved, using one validator that goes through the
 * bills one at a time. For each bill it first checks the plan period of the chosen plan scheme. It
 * then checks that the bill's resource unit is one of the accepted work-hour units or has a
 * conversion row to the target unit. For bills whose source type is EXCEL, it also checks that the
 * user has permission on the production organization under the bill's accounting organization.
 * Every field the validator reads is registered in onPreparePropertys so that it is loaded before
 * validation runs.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

public class PlanResourceSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is a field that the validator below reads from the bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("sourcetype");
        fieldKeys.add("planscheme");
        fieldKeys.add("resourceunit");
        fieldKeys.add("period");
        fieldKeys.add("srcbillid");
        fieldKeys.add("appnum");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                // 获取单据包含的实体数据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // The variable is declared outside the loop, but both branches below assign it for
                // every bill, so no value carries over from the previous bill.
                Long manuorgId;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject resourceBill = dataEntity.getDataEntity();

                    // 校验计划期间是否可用、关闭
                    this.checkPeriodEnableClosed(dataEntity);

                    // 来源类型
                    String sourcetype = dataEntity.getDataEntity().getString("sourcetype");

                    // 生产组织
                    if (resourceBill.get("manuorg") instanceof DynamicObject) {
                        // A reference field can hold either a loaded DynamicObject or a raw id.
                        // The id is therefore read through "manuorg.id" in the first case and
                        // directly otherwise, and the unit, scheme and period fields use the same
                        // pattern.
                        manuorgId = resourceBill.getLong("manuorg.id");
                    } else {
                        manuorgId = resourceBill.getLong("manuorg");
                    }

                    // 资源使用率数据单位
                    Long srcMuId;
                    if (resourceBill.get("resourceunit") instanceof DynamicObject) {
                        srcMuId = resourceBill.getLong("resourceunit.id");
                    } else {
                        srcMuId = resourceBill.getLong("resourceunit");
                    }

                    // 目标工时单位
                    Long desMuId = 9L;

                    // 若资源使用率的单位为H（标准工时）或作用单位转换是H（标准工时），则不需要校验；
                    // 若资源使用率的单位不是H（标准工时）且无法转换成H（标准工时），则需要校验，提示保存失败，未找到工时单位的转换关系
                    if (!checkUnitConvert(srcMuId, desMuId)) {
                        // This message is fatal, while the period check above reports a plain
                        // error. The loop does not stop here, so the EXCEL check below still runs
                        // for the same bill.
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败，未找到工时单位的转换关系.", "PlanResourceSaveOp_1", "macc-cad-opplugin", new Object[0]));
                    }

                    // 当来源类型为EXCEL时，对生产组织进行校验
                    if ("EXCEL".equalsIgnoreCase(sourcetype)
                            && !CadEmptyUtils.isEmpty(manuorgId)) {
                        // 核算组织
                        Long accountorg = (Long) resourceBill.getDynamicObject("org").getPkValue();

                        // 导入申请单号
                        String appNum = dataEntity.getDataEntity().getString("appnum");

                        // 根据导入Excel的权限业务和核算业务获取用户有权限的生产组织数据
                        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, "cad_planresource", appNum);
                        // A null permission list is treated the same as a list without the id, so
                        // the bill fails unless the production organization is among the returned
                        // ids.
                        if (manuorgList == null || !manuorgList.contains(manuorgId)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败。生产组织与核算组织没有委托关系，不能引入", "PlanResourceSaveOp_0", "macc-cad-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // 校验计划期间是否可用、关闭
            private void checkPeriodEnableClosed(ExtendedDataEntity dataEntity) {
                // The scheme and period ids are resolved the same way as in validate, whether each
                // field holds an object or a raw id.
                DynamicObject resourceBill = dataEntity.getDataEntity();
                Long schemeId;
                if (resourceBill.get("planscheme") instanceof DynamicObject) {
                    schemeId = resourceBill.getLong("planscheme.id");
                } else {
                    schemeId = resourceBill.getLong("planscheme");
                }
                Long periodId;
                if (resourceBill.get("period") instanceof DynamicObject) {
                    periodId = resourceBill.getLong("period.id");
                } else {
                    periodId = resourceBill.getLong("period");
                }
                // If either id is empty according to CadEmptyUtils, the check is skipped, so a
                // bill without a scheme or period is not blocked here.
                if (CadEmptyUtils.isEmpty(schemeId) || CadEmptyUtils.isEmpty(periodId)) {
                    return;
                }
                // An empty result means the period passed. Any returned text is added unchanged as
                // a non-fatal error on this bill.
                String errorMsg = PlanFeeAllocHelper.checkPeriodClosed(schemeId, periodId);
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        });
    }

    /**
     * 检查单位转换关系
     * 若资源使用率的单位为H（标准工时）或作用单位转换是H（标准工时），则不需要校验；
     * 若资源使用率的单位不是H（标准工时）且无法转换成H（标准工时），则需要校验。
     */
    private boolean checkUnitConvert(Long srcMuId, Long desMuId) {
        // H（标准工时）校验通过
        if (srcMuId != 8L && srcMuId != 9L && srcMuId != 10L) {
            // Unit ids 8, 9 and 10 return true at once. Any other unit needs a row in
            // bd_measureunitconv that links it to the target unit.
            QFilter srcMuIdFilter = new QFilter("srcmuid", "=", srcMuId);
            QFilter desMuIdFilter = new QFilter("desmuid", "=", desMuId);
            DynamicObject measureUnitObj = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator, numerator, desmuid", new QFilter[]{srcMuIdFilter, desMuIdFilter});
            if (measureUnitObj == null) {
                // No row was found from source to target, so the reverse direction is tried. A row
                // in either direction counts: for example, a row with srcmuid 9 and desmuid equal
                // to the bill's unit passes on this second query.
                srcMuIdFilter = new QFilter("srcmuid", "=", desMuId);
                desMuIdFilter = new QFilter("desmuid", "=", srcMuId);
                measureUnitObj = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator, numerator, desmuid", new QFilter[]{srcMuIdFilter, desMuIdFilter});
            }
            if (null != measureUnitObj) {
                return true;
            }
        } else {
            return true;
        }
        // This is reached only for a unit other than 8, 9 or 10 that has no conversion row in
        // either direction.
        return false;
    }
}
