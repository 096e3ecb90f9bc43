/*
 * Registers a save-time validator for purchase pricing rules that checks required fields. The
 * org_con organization field is always required. Beyond that, each property of the rule's entity
 * type is checked against one of two fixed field sets, one for the contract block and one for the
 * order block. A set is applied only when that block's flag, ispricing_con or ispricing_order, is
 * on. An empty property in an active block produces an error that names the block and the
 * property's display name.
 */
package kd.macc.cad.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * 用途:采购取价规则保存校验
 */
public class PurPricingRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is an anonymous class with no fields, so each validate call works only on
        // the entities the platform passes to it.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                checkMustInput();
            }

            // 采购合同字段前缀con
            // 采购订单字段前缀order
            // 必填校验
            private void checkMustInput(){
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Each entity is checked on its own, and its errors are attached to that entity.
                for(ExtendedDataEntity dataEntity:dataEntities){
                    checkMustInputSingle(dataEntity);
                }
            }

            private void checkMustInputSingle(ExtendedDataEntity dataEntity) {
                DynamicObject purPricing = dataEntity.getDataEntity();
                // These two flags decide which block's required fields are enforced. With both
                // flags off, only org_con is checked.
                boolean isPricing_con = purPricing.getBoolean("ispricing_con");
                boolean isPricing_order = purPricing.getBoolean("ispricing_order");
                // 采购合同、采购订单各自的必填字段集
                Set<String> mustInputFields_con = getMustInputFields("con");
                Set<String> mustInputFields_order = getMustInputFields("order");
                DataEntityPropertyCollection properties = purPricing.getDataEntityType().getProperties();
                // The heading text is loaded once and put in front of every message for this
                // entity.
                String tiphead = ResManager.loadKDString("\u8bf7\u586b\u5199", "PurPricingRuleSaveOp_0", "macc-cad-opplugin");
                DynamicObject org = purPricing.getDynamicObject("org_con");
                // org_con is required whatever the flags are.
                if (org == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s\u201c\u6838\u7b97\u7ec4\u7ec7\u201d\u3002", "PurPricingRuleSaveOp_5", "macc-cad-opplugin"), tiphead));
                }
                // Only properties that exist on the entity type are looked at. A name in a
                // required set that the type lacks is never reported.
                for(IDataEntityProperty prop:properties){
                    String fieldName = prop.getName();
                    Object value = purPricing.get(fieldName);
                    boolean hasValue = true;
                    String tipblock = "";
                    // The two sets share no names, so the else branch never hides a field. An
                    // empty tipblock means the field is not required under the current flags.
                    if(isPricing_con && mustInputFields_con.contains(fieldName)){
                        tipblock = ResManager.loadKDString("\u91c7\u8d2d\u5408\u540c\u4fe1\u606f.", "PurPricingRuleSaveOp_6", "macc-cad-opplugin");
                    }else if(isPricing_order && mustInputFields_order.contains(fieldName)){
                        tipblock = ResManager.loadKDString("\u91c7\u8d2d\u8ba2\u5355\u4fe1\u606f.", "PurPricingRuleSaveOp_7", "macc-cad-opplugin");
                    }

                    // Null and the empty string count as no value, and so does a collection with
                    // no rows. Any other value, zero included, counts as filled.
                    if (value == null || "".equals(value)) {
                        hasValue = false;
                    } else {
                        if(value instanceof DynamicObjectCollection){
                            if(purPricing.getDynamicObjectCollection(fieldName)==null || purPricing.getDynamicObjectCollection(fieldName).isEmpty()){
                                hasValue = false;
                            }
                        }
                    }
                    // tipblock不为空代表该字段是采购合同or采购订单必填字段，hasValue为false代表该字段不存在值
                    if (StringUtils.isNotEmpty(tipblock) && !hasValue) {
                        // The message is the heading, then the block label, then the property's
                        // display name, passed into the resource text so it is kept in every language.
                        this.addErrorMessage(dataEntity, tiphead+tipblock+String.format(ResManager.loadKDString("%s\u201d\u3002", "PurPricingRuleSaveOp_4", "macc-cad-opplugin"), prop.getDisplayName()));
                    }
                }
            }

            /**
             * 获取采购合同、采购订单下必填字段名称
             */
            private Set<String> getMustInputFields(String type){
                // A new set is built on every call. Any type other than con or order yields an
                // empty set.
                Set<String> fields = new HashSet<>();
                if("con".equals(type)){     // 获取合同下必填字段名
                    fields.add("level_con");
                    fields.add("type_con");
                    fields.add("billtype_con");
                    fields.add("pricingvalue_con");
                    fields.add("purorg_con");
                }
                if("order".equals(type)){
                    fields.add("level_order");
                    fields.add("billtype_order");
                    fields.add("pricingvalue_order");
                    fields.add("pricingqty_order");
                    fields.add("pricingday_order");
                    fields.add("purorg_order");
                }
                return fields;
            }

        });
    }


}
