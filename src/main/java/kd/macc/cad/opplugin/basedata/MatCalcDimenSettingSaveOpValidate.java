/*
 * Validates material calculation dimension settings on save. Only one setting may exist per cost
 * type, and each entry that has a calculation dimension needs a material or a material group. The
 * duplicate check queries all stored settings with the same cost type and adds an error for each
 * one whose id differs from the record being saved. Both checks run for every entity, so one save
 * can report several errors.
 */
package kd.macc.cad.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料明细核算维度保存事件
 */
public class MatCalcDimenSettingSaveOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long costType = dynamicObject.getLong("costtype.id");
            String costTypeName = dynamicObject.getString("costtype.name");
            // 控制同一成本类型的重复数据
            QFilter qf = new QFilter("costtype", "=", costType);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_matcalcseting"
                    , "id,number,name", new QFilter[]{qf});
            for (DynamicObject obj : dynamicObjects) {
                // Comparison by id lets a record be saved again, its number changed or not, without
                // conflicting with its own stored copy.
                if (obj.getLong("id") != dynamicObject.getLong("id")) {
                    // 返回的是不同的单据
                    String key = "【" + obj.getString("number") + " / " + obj.getString("name") + "】";
                    String tips = String.format(ResManager.loadKDString("当前成本类型“%1$s”在%2$s单据中已存在，请勿重复设置。"
                            , "MatCalcDimenSettingSaveOpValidate_3"
                            , "macc-cad-opplugin", new Object[0]), costTypeName, key);
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString(tips,
                                    "MatCalcDimenSettingSaveOpValidate_1",
                                    "MatCalcDimenSettingSaveOpValidate_1",
                                    new Object[0]));
                }
            }

            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                DynamicObject calcDimension = entry.getDynamicObject("calcdimension");
                // Entries without a calculation dimension are not checked, so a fully blank row
                // passes. Each failing entry adds the same message, with no row number.
                if (calcDimension != null && material == null && materialGroup == null) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("当前分录中物料编码或物料分类不能为空。",
                                    "MatCalcDimenSettingSaveOpValidate_4",
                                    "macc-cad-opplugin",
                                    new Object[0]));
                }
            }

        }
    }
}
