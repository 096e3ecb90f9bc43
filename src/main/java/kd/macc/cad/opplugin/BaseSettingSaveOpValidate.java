/*
 * Base validator for saving cost settings. validate hands each entity in the batch to the
 * subclass's validateSave. validateSave can call validateCommon to seed a filter list with the
 * conditions that every duplicate check shares.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

/**
 * 成本设置(成本BOM设置、成本工艺路线设置)保存校验基类
 */
public abstract class BaseSettingSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        // Entities are passed one by one in batch order.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            validateSave(dataEntity);
        }
    }

    /**
     * 逐条单据的保存校验
     */
    protected abstract void validateSave(ExtendedDataEntity dataEntity);

    /**
     * 公共校验：向filters加入查重的公共条件(排除自身、同一成本类型)；单据为空或未填成本类型时报错并返回false。
     */
    protected boolean validateCommon(ExtendedDataEntity dataEntity, List<QFilter> filters) {
        DynamicObject item = dataEntity.getDataEntity();
        if (item == null) {
            // An absent data entity returns false without any error message.
            return false;
        }
        // 排除自身
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        // 同一成本类型
        DynamicObject costType = item.getDynamicObject("costtype");
        if (costType == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”。",
                    "BaseSettingSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
            // On this path the list already holds the self-exclusion filter but no cost type
            // filter, so it is too broad for a duplicate query; callers stop when false is
            // returned.
            return false;
        }
        filters.add(new QFilter("costtype", "=", costType.getPkValue()));
        return true;
    }
}
