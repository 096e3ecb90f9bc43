/*
 * Rejects the operation for any record whose plan scheme is already closed in its period. The
 * requested fields bring in the scheme and period, and the validator added at operation time
 * passes both ids to PlanFeeAllocHelper. It attaches any message returned to that record as an
 * error.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划作业动因删除操作插件
 */
public class PlanCostDriverDelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads planscheme and period, so both must stay in this list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("costcenter");
        fieldKeys.add("costdriver");
        fieldKeys.add("entryqty");
        fieldKeys.add("manuorg");
        fieldKeys.add("appnum");
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("planscheme");
        fieldKeys.add("period");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Each record is checked on its own, so a closed period marks only that record and
                // not the whole batch.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkPeriodClosed(dataEntity);
                }
            }

            // 删除前校验计划成本方案在该期间是否已关账
            private void checkPeriodClosed(ExtendedDataEntity dataEntity) {
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObject scheme = entity.getDynamicObject("planscheme");
                Long schemeId = scheme.getLong("id");
                DynamicObject delPeriod = entity.getDynamicObject("period");
                String errorMsg = PlanFeeAllocHelper.checkPeriodClosed(schemeId, delPeriod.getLong("id"));
                // An empty message lets the record pass. Any other text returned by the helper
                // becomes this record's error text.
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        });
        super.onAddValidators(e);
    }
}
