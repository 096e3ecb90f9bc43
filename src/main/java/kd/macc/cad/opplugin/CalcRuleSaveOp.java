/*
 * Save-time validation for calculation rule records: it loads the header fields sourcebilll,
 * matcalcprop and matrange and the entry fields element, pricelisttype and seq, then a validator
 * checks each record. When the source bill number is cal_bal, both matrange and matcalcprop must
 * be filled. Separately, every row of entryentity must have element and pricelisttype either both
 * filled or both empty. Each failed check adds its own error message, so one record can collect
 * several.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 卷算规则单 保存校验插件
 */
public class CalcRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds every field the validator reads to the operation's field keys so they are loaded with
     * the records; entryentity is reached through its own fields element, pricelisttype and seq.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourcebilll");
        e.getFieldKeys().add("matcalcprop");
        e.getFieldKeys().add("matrange");
        e.getFieldKeys().add("element");
        e.getFieldKeys().add("pricelisttype");
        e.getFieldKeys().add("seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject item = dataEntity.getDataEntity();
                    // Records without a data entity are skipped rather than reported.
                    if (item == null) {
                        continue;
                    }
                    String sourceBillNumber = item.getString("sourcebilll.number");
                    String matRange = item.getString("matrange");
                    // 物料卷算属性
                    String matCalcProp = item.getString("matcalcprop");

                    // The two header checks apply only when the source bill is cal_bal; for any
                    // other source bill, matrange and matcalcprop may stay empty.
                    if ("cal_bal".equals(sourceBillNumber)) {
                        // 物料范围来源非空校验
                        if (CadEmptyUtils.isEmpty(matRange)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“物料范围来源”。",
                                    "CalcRuleSaveOp_0", "macc-cad-opplugin"));
                        }
                        // 物料卷算属性非空校验
                        if (CadEmptyUtils.isEmpty(matCalcProp)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“物料卷算属性”。",
                                    "CalcRuleSaveOp_1", "macc-cad-opplugin"));
                        }
                    }

                    DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
                    // A record with no entry rows has nothing more to check, so the loop moves on
                    // to the next record.
                    if (CadEmptyUtils.isEmpty(entryEntity)) {
                        continue;
                    }
                    // 成本要素与价目类型须同时填写或同时为空
                    for (DynamicObject entry : entryEntity) {
                        long element = entry.getLong("element.id");
                        long priceType = entry.getLong("pricelisttype.id");
                        // Ids are judged through CadEmptyUtils.isEmpty: both empty passes, both
                        // filled also passes with no message, and exactly one empty reports the
                        // missing side. Example: a row with seq 3, an element set and no price
                        // type gives one message naming row 3 and 价目类型.
                        if (CadEmptyUtils.isEmpty(element) && CadEmptyUtils.isEmpty(priceType)) {
                            continue;
                        } else if (CadEmptyUtils.isEmpty(element) || CadEmptyUtils.isEmpty(priceType)) {
                            if (CadEmptyUtils.isEmpty(element)) {
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("成本要素对应关系维护分录第%s行，请填写“成本要素”。",
                                                "CalcRuleSaveOp_2", "macc-cad-opplugin"), entry.getInt("seq")));
                            }
                            if (CadEmptyUtils.isEmpty(priceType)) {
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("成本要素对应关系维护分录第%s行，请填写“价目类型”。",
                                                "CalcRuleSaveOp_3", "macc-cad-opplugin"), entry.getInt("seq")));
                            }
                        }
                    }
                }
            }
        });
    }
}
