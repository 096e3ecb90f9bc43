/*
 * Validates cost-collection configuration records on save, adding error messages to each entity
 * rather than throwing. For each entity, validate runs three checks in a fixed order:
 * field-mapping rows, cost-object carry rows, then a database lookup for another config with the
 * same key combination. The checks share no state, so messages from all three can appear for one
 * record. Which checks apply, and which fields join the duplicate key, depend on the appnum value
 * and the cost bill id read from the entity.
 */
package kd.macc.cad.opplugin.basedata;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 归集配置单保存时校验
 */
public class CostCollectConfigSaveOpValidate extends AbstractValidator {
    /**
     * Cost bill ids whose cost-object carry rows are optional by default. cad_mfgfeebill is listed
     * here but becomes mandatory again in checkCostRuleInfo as soon as any of its carry rows has a
     * source field name.
     */
    private static final List<String> unMustInputCostObjectRule = Lists.newArrayList("cad_mfgfeebill", "sca_diycostdriver",
            "sca_workqtycollec", "cad_planfeebill", "cad_plancostdriver");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.checkFieldMap(dataEntity);        // 字段映射页签
            this.checkCostRuleInfo(dataEntity);    // 成本核算对象携带页签
            this.checkRepeatData(dataEntity);
        }
    }
    
    /**
     * Rejects a save when another config has the same app, org, source bill, cost bill and cost
     * calculation dimension, plus cost driver, work activity or cost account for some bills. The
     * match is looked up in cad_costcollectconfig and only the number of the found row is read.
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity) {
	    DynamicObject dynamicObject = dataEntity.getDataEntity();
	    String appNum = dynamicObject.getString("appnum");
	    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
	    String costBill = dynamicObject.getString("costbill.id");
	    long org = dynamicObject.getLong("org.id");
	    // 根组织不校验核算维度是否重复
	    if (org == rootOrgId) {
	        return;
        }
	    
	    // Outside the eca app only the three plan bills are checked. For example, appnum 'sca'
	    // with costbill 'sca_diycostdriver' returns here, while appnum 'eca' with 'aca_matalloc'
	    // goes on.
	    if (!"eca".equals(appNum)) {
	        if (!"cad_planfeebill".equals(costBill) && !"cad_plancostdriver".equals(costBill)
                    && !"cad_planwork".equals(costBill)) {
                return;
            }
        }

	    // This guard matters only in the eca app, because other apps have already returned above
	    // for this bill.
	    if ("cad_mfgfeebill".equals(costBill)) {
			// 制造费用单据不判断是否已存在当前核算维度
			return;
		}

        // Both flags match the sca and the plan variants of a bill, although outside eca only the
        // plan variants get this far.
        boolean isDiyCostDriver = "sca_diycostdriver".equals(costBill) || "cad_plancostdriver".equals(costBill);
        boolean isWorkQty = "sca_workqtycollec".equals(costBill) || "cad_planwork".equals(costBill);
        String number = dynamicObject.getString("number");
        
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("sourcebill", "=", dynamicObject.getString("sourcebill.id"));
        filter.and("costbill", "=", costBill);
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
        if (isDiyCostDriver) {
            DynamicObject costDriver = dynamicObject.getDynamicObject("costdriver");
            // A missing cost driver is compared as id 0, so the filter is still built rather than
            // failing on null; the work activity below is handled the same way.
            long costDriverId = costDriver == null ? 0 : costDriver.getLong("id");
            filter.and("costdriver", "=", costDriverId);
        }
        if (isWorkQty) {
            DynamicObject workActivity = dynamicObject.getDynamicObject("workactivity");
            long workActivityId = workActivity == null ? 0 : workActivity.getLong("id");
            filter.and("workactivity", "=", workActivityId);
        }
        // The flag only chooses which message wording is used below; the filter is already
        // extended in the same branch.
        boolean isCostAccount = false;
        // 部分成本单据追加检查成本账簿字段
        if ("cad_planfeebill".equals(costBill) || isDiyCostDriver 
                || ("eca".equals(appNum) && "aca_matalloc".equals(costBill))) {
        	filter.and("costaccount", "=", dynamicObject.getLong("costaccount.id"));
        	isCostAccount = true;
        }

        // A single matching row is read. The record's own stored copy also matches the filter, so
        // it is told apart by its number below.
        DynamicObject result = QueryServiceHelper.queryOne("cad_costcollectconfig", "number", new QFilter[]{filter});
        if (result != null) {
            String resNumber = result.getString("number");
            // An equal number is taken to mean the same record being saved again, so no error is
            // added.
            if (!number.equals(resNumber)) {
            	String errorMsg;
            	if (isCostAccount) {
            		errorMsg = String.format(ResManager.loadKDString("“%s”配置单已存在当前“核算组织+成本账簿+源单+成本单据+成本核算维度",
                            "CostCollectConfigSaveOpValidate_12", "macc-cad-opplugin", new Object[0]),
                            resNumber);
            	}else{
            		errorMsg = String.format(ResManager.loadKDString("“%s”配置单已存在当前“核算组织+源单+成本单据+成本核算维度",
                            "CostCollectConfigSaveOpValidate_13", "macc-cad-opplugin", new Object[0]),
                            resNumber);
            	}
            	
            	// Suffixes are chained in order, so the message reads "...dimension+cost driver"
            	// or "+work activity", then gets the closing quote and text.
            	if (isDiyCostDriver) {
                    errorMsg = String.format(ResManager.loadKDString("%s+成本动因",
                            "CostCollectConfigSaveOpValidate_14", "macc-cad-opplugin", new Object[0]),
                            errorMsg);
                }
                if (isWorkQty) {
                    errorMsg = String.format(ResManager.loadKDString("%s+作业活动",
                            "CostCollectConfigSaveOpValidate_15", "macc-cad-opplugin", new Object[0]),
                            errorMsg);
                }
                // Closes the quoted key list that the base message opened and appends the request
                // to change it, giving a single message per entity.
                errorMsg = String.format(ResManager.loadKDString("%s”的可用组合，请进行修改。",
                        "CostCollectConfigSaveOpValidate_16", "macc-cad-opplugin", new Object[0]),
                        errorMsg);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * @desc：校验字段映射页签
     */
    private void checkFieldMap(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");

        // 若无字段映射行，则报错
        DynamicObjectCollection fieldMap = dynamicObject.getDynamicObjectCollection("fieldmapentity");
        // An empty map still reaches the loop and the entry-count check, which add nothing more in
        // that case.
        if (fieldMap.isEmpty()) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "单据【%s】字段映射关系不能为空。",
                    "CostCollectConfigSaveOpValidate_1", "macc-cad-opplugin", new Object[0]), number));
        }

        // 校验是否选一个分录的来源数据
        Set<String> entryNames = new HashSet<>(5);
        // 相关字段必录校验
        for (DynamicObject dynObj : fieldMap) {
            String seq = dynObj.getString("seq");
            String costFieldName = dynObj.getString("costfieldname");
            String sourceFieldName = dynObj.getString("sourcefieldname");
            String sourceField = dynObj.getString("sourcefield");
            String selectValue = dynObj.getString("selectvalue");
            String sourceData = dynObj.getString("sourcedata");
            String calcFormula = dynObj.getString("formuladesc");

            // A dotted source field such as 'entry.qty' counts toward the entry 'entry'. Header
            // fields without a dot are ignored, so they can be mixed freely with the fields of one
            // entry.
            if (StringUtils.isNotBlank(sourceField)) {
                String[] split = sourceField.split("\\.");
                if (split.length > 1) {
                    entryNames.add(split[0]);
                }
            }

            // 成本单据字段名称不能为空 || （选择值为0时源单字段名称不能为空）
            if (StringUtils.isBlank(costFieldName) || (StringUtils.isBlank(sourceFieldName) && "0".equals(selectValue))) {
                // One row can add several messages, each labelled with the row's seq, because the
                // three rules below are checked independently.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据“%1$s”字段映射中第%2$s行成本单据字段名称或源单字段名称不能为空，请检查。",
                        "CostCollectConfigSaveOpValidate_7", "macc-cad-opplugin", new Object[0]), number, seq));
            }


            // 公式字段选择为1时，公式表达式为空
            if (StringUtils.isBlank(calcFormula) && "1".equals(selectValue)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据“%1$s”字段映射中第%2$s行计算公式不能为空，请检查。",
                        "CostCollectConfigSaveOpValidate_8", "macc-cad-opplugin", new Object[0]), number, seq));
            }


            // 映射字段选择为2时，来源数据为空
            if (StringUtils.isBlank(sourceData) && "2".equals(selectValue)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据“%1$s”字段映射中第%2$s行来源数据不能为空，请检查。",
                        "CostCollectConfigSaveOpValidate_9", "macc-cad-opplugin", new Object[0]), number, seq));
            }
        }

        // For example, rows mapped from 'a.x' and 'b.y' give two entry names and fail, while rows
        // mapped from 'a.x' and 'a.y' give one name and pass.
        if (entryNames.size() > 1) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "单据“%s”字段映射中源单字段名称不能选多个分录的来源数据，请检查。",
                    "CostCollectConfigSaveOpValidate_5", "macc-cad-opplugin", new Object[0]), number));
        }
    }

    /**
     * @desc：成本核算对象携带页签
     */
    private void checkCostRuleInfo(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");

        DynamicObjectCollection ruleInfo = dynamicObject.getDynamicObjectCollection("costruleinfoentity");
        String appNum = dynamicObject.getString("appnum");
        String costBill = dynamicObject.getString("costbill.id");

        // eca应用下除制造费用单据外，不校验该页签
        if ("eca".equals(appNum) && !costBill.equals("cad_mfgfeebill")) {
            return;
        }

        // This starts as true for any bill that is not in the optional list. For example,
        // aca_matalloc requires the rows, while sca_diycostdriver does not.
        boolean costObjectRuleMustInput = !unMustInputCostObjectRule.contains(costBill);
        // For cad_mfgfeebill the rows become mandatory as soon as one row names a source field.
        // After that, every other incomplete row is reported.
        if (costBill.equals("cad_mfgfeebill") && !ruleInfo.isEmpty()) {
            for (DynamicObject dynObj : ruleInfo) {
                String srcBillName = dynObj.getString("srcbillname");
                if (StringUtils.isNotBlank(srcBillName)) {
                    costObjectRuleMustInput = true;
                    break;
                }
            }
        }
        String sourceBill = dynamicObject.getString("sourcebill.id");
        // 成本单据为aca_matusecollect且源单为成本调整单时不做必录
        if ("aca_matusecollect".equals(costBill) && "cal_costadjust_subentity".equals(sourceBill)) {
            // For this pair of bills the rows are never mandatory, whatever was decided above.
            costObjectRuleMustInput = false;
        }

        // 成本核算对象携带信息中的“成本核算对象字段”、“源单字段名称”必填
        if (!ruleInfo.isEmpty()) {
            for (DynamicObject dynObj : ruleInfo) {
                String seq = dynObj.getString("seq");
                String costObjName = dynObj.getString("costobjname");
                String srcBillName = dynObj.getString("srcbillname");
                String costObjField = dynObj.getString("costobjfield");
                // The method returns here rather than continuing, so rows that follow a bomversion
                // or auxpty row are not checked at all; row order therefore matters.
                if ("bomversion".equals(costObjField) || "auxpty".equals(costObjField)) {
                    // 遇到BOM版本或辅助属性行时结束校验
                    return;
                }
                if ("sfc_reportresource_adjust".equals(sourceBill) && "material".equals(costObjField)) {
                    // 资源上报调整单的物料行结束校验
                    return;
                }
                // A row with both fields filled passes whether or not input is mandatory. Only
                // incomplete rows reach the mandatory check.
                if (!StringUtils.isBlank(costObjName) && !StringUtils.isBlank(srcBillName)) {
                    continue;
                }
                // 仅在必录时校验
                if (costObjectRuleMustInput) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据“%1$s”成本核算对象携带信息第%2$s行成本核算对象字段或源单字段名称不能为空，请检查。",
                            "CostCollectConfigSaveOpValidate_10", "macc-cad-opplugin", new Object[0]), number, seq));
                }
            }
        }
    }
}
