/*
 * Rejects deletion of any cost object that an entry row of a sca_diycostdriver record points to,
 * adding one error per such entity.
 */
package kd.macc.cad.opplugin.costobject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算对象删除时校验：
 * @description: • 当删除成本核算对象时，若该成本核算对象被《自定义成本动因值》引用，则删除失败 。
 */
public class CostObjectDeleteOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 根据成本核算对象id判断被《自定义成本动因值》引用
            Object pkValue = dataEntity.getDataEntity().getPkValue();
            // Matches entry rows whose costobject equals this entity's primary key, with one
            // exists query issued per entity.
            QFilter qFilter = new QFilter("entryentity.costobject", "=", pkValue);
            boolean existResource = QueryServiceHelper.exists("sca_diycostdriver", new QFilter[]{qFilter});
            if (existResource) {
                String aTips = ResManager.loadKDString("删除失败，当前成本核算对象已被“自定义成本动因值”引用。",
                        "CostObjectDeleteOpValidator_0", "macc-cad-opplugin");
                // The error is attached to this entity alone, so other entities in the same batch
                // are still checked.
                addErrorMessage(dataEntity, aTips);
            }
        }
    }
}
