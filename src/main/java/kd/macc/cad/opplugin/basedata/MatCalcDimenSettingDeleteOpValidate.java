/*
 * Blocks deletion of material calculation dimension settings whose cost type already has
 * calculation results. onPreparePropertys adds every field of cad_matcalcseting to the loaded
 * keys, so that the validator can read the cost type, number and name. onAddValidators registers
 * an anonymous validator that calls checkCostTypeRef for each entity and adds an error showing
 * number and name when the cost type is referenced.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料明细核算维度删除事件
 */
public class MatCalcDimenSettingDeleteOpValidate extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the entity, so costtype.id, number and name are available to the
        // validator below.
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_matcalcseting").getFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    long costTypeId = dynamicObject.getLong("costtype.id");
                    if (checkCostTypeRef(costTypeId)) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "“%1$s/%2$s”单据对应的成本类型存在卷算或更新数据，不允许删除。",
                                        "MatCalcDimenSettingDeleteOpValidate_2",
                                        "macc-cad-opplugin",
                                        new Object[0]
                                ),
                                dynamicObject.getString("number"),
                                dynamicObject.getString("name")
                        ));
                    }
                }

            }
        });

    }

    /**
     * 检查删除单据对应的成本类型是否被引用
     * @param costTypeId 成本类型
     * @return true:引用 false:未引用
     */
    private boolean checkCostTypeRef(long costTypeId){
        // An empty cost type id is treated as unreferenced, which lets the record be deleted.
        if (!CadEmptyUtils.isEmpty(costTypeId)) {
            QFilter qf = new QFilter("costtype", "=", costTypeId);
            // Simulation results are checked first, and effective results only when no simulation
            // result exists. A match in either table returns true.
            boolean result = QueryServiceHelper.exists("cad_calcsimulationresult", new QFilter[]{qf});
            if(!result){
                return QueryServiceHelper.exists("cad_calceffectiveresult", new QFilter[]{qf});
            }
            return true;
        }
        return false;
    }
}
