/*
 * Rejects saving a cost configuration plan when another stored plan has the same app,
 * organization, cost bill, calculation method and cost calculation dimension. For some bills the
 * cost account is added to this key. validate passes each entity to checkRepeatData, which queries
 * all matching plans and adds one error for each conflicting row.
 */
package kd.macc.cad.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostConfigPlanSaveOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.checkRepeatData(dataEntity);
        }
    }

    /**
     * @desc：保存时校验重复数据
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        // The id decides the branch below: an empty id is handled as a new record, and any other
        // id as an edit.
        long id = dynamicObject.getLong("id");
        String costBill = dynamicObject.getString("costbill.id");
        String appId = dynamicObject.getString("appnum");
        // 核算组织+[成本账簿]+成本单据+成本计算方法+成本核算维度 唯一
        QFilter filter = new QFilter("appnum", "=", appId);
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("costbill", "=", costBill);
        filter.and("calmethod", "=", dynamicObject.getString("calmethod"));
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
        
        boolean isCostAccount = false;
        // Cost account joins the key for cad_mfgfeebill, for sca_diycostdriver and, in the eca app
        // only, for aca_matalloc. The flag only picks the message wording.
        if ("cad_mfgfeebill".equals(costBill) || "sca_diycostdriver".equals(costBill) 
        		|| ("eca".equals(appId) && "aca_matalloc".equals(costBill))) {
        	filter.and("costaccount", "=", dynamicObject.getLong("costaccount.id"));
        	isCostAccount = true;
        }
        
        // Every matching row is checked, so several conflicting plans produce several messages for
        // the same entity.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costconfigplan",
                "id,number",
                new QFilter[]{filter});
        for (DynamicObject obj : dynamicObjects) {
            String resNumber = obj.getString("number");

            // A new record is matched by number. For example, a new plan numbered P1 adds nothing
            // for a stored P1, but adds an error for a stored P2.
            if (CadEmptyUtils.isEmpty(id)) {
                // 新增时
                if (!number.equals(resNumber)) {
                	String tips;
                	if (isCostAccount) {
                		tips = String.format(ResManager.loadKDString(
                                "“%s”配置方案已存在当前“核算组织+成本账簿+成本单据+成本计算方法+成本核算维度”的可用组合，请进行修改。",
                                "CostConfigPlanSaveOpValidate_1", "macc-cad-opplugin", new Object[0]), resNumber);                		
                	} else {
						tips = String.format(ResManager.loadKDString(
                                "“%s”配置方案已存在当前“核算组织+成本单据+成本计算方法+成本核算维度”的可用组合，请进行修改。",
                                "CostConfigPlanSaveOpValidate_0", "macc-cad-opplugin", new Object[0]), resNumber);
                	}
                	
                    this.addErrorMessage(dataEntity, tips);
                }
            }else {//编辑保存,id值与动态对象pkvalue相等，表示同一条数据，无需校验
                // When editing, a match is skipped only by its id, so another plan with the same
                // number still conflicts.
                if (id == obj.getLong("id")) {
                    continue;
                }
                String tips;
            	if (isCostAccount) {
            		tips = String.format(ResManager.loadKDString(
                            "“%s”配置方案已存在当前“核算组织+成本账簿+成本单据+成本计算方法+成本核算维度”的可用组合，请进行修改。",
                            "CostConfigPlanSaveOpValidate_1", "macc-cad-opplugin", new Object[0]), resNumber);                		
            	} else {
            		
					tips = String.format(ResManager.loadKDString(
                            "“%s”配置方案已存在当前“核算组织+成本单据+成本计算方法+成本核算维度”的可用组合，请进行修改。",
                            "CostConfigPlanSaveOpValidate_0", "macc-cad-opplugin", new Object[0]), resNumber);
            	}
            	
                this.addErrorMessage(dataEntity, tips);
            }
        }
    }
}
