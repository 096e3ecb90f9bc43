/*
 * Validates one standard resource rate record on save and writes normalised values back. It sets
 * the price rule for manual data and moves the effective date to the start of its day, then checks
 * the cost type and applies the calculation-basis rules to the header and to each entryentity row.
 * A local hasNull flag, set by a missing resource or a zero amount, ends the method before its
 * final resource-unit-required check; every other failed rule adds a message and lets later checks
 * run.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 标准资源费率导入校验器
 *
 */
public class ResourceRateSaveOpValidate extends ImportSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {

        DynamicObject entity = dataEntity.getDataEntity();
        // 数据来源
        String dataSrc = entity.getString("datasrc");
        // An empty or "manual" data source forces pricerule_id to
        // PriceRuleConstants.SELFRES_MANUALLY_ID; any other source keeps its own rule.
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            entity.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
        }
        //生效日期精确到天(生效日期"yyyy-MM-dd 00:00:00", 2021-04-30 20:00:00-->2021-04-30 00:00:00)
        entity.set("effectdate", DateUtils.getDayStartTime(entity.getDate("effectdate")));

        // 费用类型
        DynamicObject costtype = (DynamicObject) dataEntity.getValue("costtype");
        DynamicObject resource = (DynamicObject) dataEntity.getValue("resource");
        String calcbasis = (String) dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject) dataEntity.getValue("resourceunit");
        // A missing unit gives id 0, which fails both unit-id checks below instead of throwing.
        long unitId = resourceUnit == null ? 0 : resourceUnit.getLong("id");
        // A row with no cost type is reported and the remaining checks still run.
        if (costtype == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”。",
                    "ResourceRateSaveOpValidate_12", "macc-cad-opplugin", new Object[0]));
        } else if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("不能手工新增。",
                    "ResourceRateSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }
        // A missing resource adds no message here; hasNull only skips the final unit-required
        // check.
        boolean hasNull = false;
        if (resource == null) {
            hasNull = true;
        }
        BigDecimal amount = (BigDecimal) dataEntity.getValue("amount");
        BigDecimal zeroDy=new BigDecimal(0);
        //计算依据为资源工时
        if("001".equals(calcbasis)){
            // Basis "001" clears the header amount and accepts only unit ids 8, 9 or 10.
            entity.set("amount",BigDecimal.ZERO);
            //资源单位必须为时/分/秒
            if(!(unitId == 8 || unitId == 9 || unitId == 10)){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为资源工时，资源单位必须为“时/分/秒”，请修改。",
                        "ResourceRateSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
            }
        }
        //计算依据为物料或批次
        if("002".equals(calcbasis) ||
                "003".equals(calcbasis)){
            // Basis "002" or "003" clears qty, requires a non-zero amount and accepts only unit id
            // 11.
            entity.set("qty",BigDecimal.ZERO);
            // BigDecimal.equals compares scale too, so zero is rescaled to the amount's scale
            // first: 0.00 matches, while 0.50 does not.
            if(zeroDy.setScale(amount.scale()).equals(amount)){
                hasNull = true;
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写单据头的 “金额”。" ,
                        "ResourceRateSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));

            }
            //资源单位必须为“个”
            if(unitId != 11){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为物料或批次，资源单位必须为“个”，请修改。",
                        "ResourceRateSaveOpValidate_11", "macc-cad-opplugin", new Object[0]));
            }
        }

        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        // Rows follow the header basis: "001" clears attaamt, while "002"/"003" clear attaqty and
        // need a non-zero attaamt, read before clearing; compareTo treats 0 and 0.00 alike.
        for (DynamicObject entry : entryEntity) {

            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            if("001".equals(calcbasis)){
                entry.set("attaamt",BigDecimal.ZERO);
            }
            if("002".equals(calcbasis) ||
                    "003".equals(calcbasis)){
                entry.set("attaqty",BigDecimal.ZERO);
                if(BigDecimal.ZERO.compareTo(attaAmt) == 0){
                    hasNull = true;
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写 “附加制造费用.金额” 第%s行。"
                            , "ResourceRateSaveOpValidate_7", "macc-cad-opplugin", new Object[0]),entry.getInt("seq")));
                }
            }
        }
        // Any missing resource or zero amount stops here, so the unit-required message below is
        // not added.
        if(hasNull){
            return;
        }
        DynamicObject resourceunit = (DynamicObject) dataEntity.getValue("resourceunit");
        String resourceUnitNumber = "";
        if(resourceunit != null){
            resourceUnitNumber = resourceunit.getString("number");
        }
        // Under "001" an absent unit reports this as well as the earlier unit-id message, because
        // unitId was 0.
        if("001".equals(calcbasis) && "".equals(resourceUnitNumber)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当计算依据选择资源工时情况下，资源单位为必录项。",
                    "ResourceRateSaveOpValidate_6", "macc-cad-opplugin", new Object[0]));
        }
    }

}
