/*
 * Validates material cost records on save through the validateSave hook of ImportSaveOpValidate,
 * reporting each failure as an error on its record. It checks that the auxiliary property covers
 * every price-affecting auxiliary property of the material. It checks that no two cost entries
 * share a subelement and that none has a negative standard cost. When source is empty, it checks
 * that a cost type is given and that no cad_matcostinfo of that cost type has source "1".
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.opplugin.ImportSaveOpValidate;

/**
 * @Description 物料成本保存校验
 *
 */
public class MatCostSaveOpValidate extends ImportSaveOpValidate {
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject material = (DynamicObject)dataEntity.getValue("material");
        Set<Long> auxptyId = new HashSet<>();
        boolean isAuxprop = false;
        // Only materials that use auxiliary properties are checked. Among their entries, only
        // those flagged isaffectprice count, and their auxiliary property ids are collected for
        // the lookup below.
        boolean isUseauxpty = material.getBoolean("isuseauxpty");
        if(isUseauxpty){
            DynamicObjectCollection auxptyEntries = material.getDynamicObjectCollection("auxptyentry");
            for (DynamicObject auxptyEntry : auxptyEntries) {
                if (auxptyEntry.getBoolean("isaffectprice")) {
                    auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                    isAuxprop=true;
                }
            }
            DynamicObject auxpty = (DynamicObject)dataEntity.getValue("auxpty");
            // When no property affects price, an empty auxiliary property is accepted.
            if(isAuxprop){
                if(auxpty == null){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。",
                            "MatCostSaveOpValidate_0", "macc-cad-opplugin"));
                } else {
                    // The value at index 1 of the auxiliary property is the flex string. The check
                    // fails if any price-affecting property's flexfield is not a key in it.
                    Boolean notAuxpty = checkAuxptyExist(auxptyId,(String)auxpty.get(1));
                    if(notAuxpty){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。",
                                "MatCostSaveOpValidate_0", "macc-cad-opplugin"));
                    }}
            }
        }
        Set<Long> element = new HashSet<>();
        DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // i is the 1-based entry number put into the message. For example, a subelement repeated
        // on the third entry reports 3.
        int i = 1;
        for (DynamicObject en : entry) {
            // The first entry with a given subelement is recorded, and each later entry with the
            // same subelement is reported. A row can be reported twice with the same message: once
            // as a repeat and once for a negative cost.
            if (element.contains(en.getLong("subelement.id"))) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s",
                                "MatCostSaveOpValidate_1", "macc-cad-opplugin"), i));
            } else {
                element.add(en.getLong("subelement.id"));
            }
            // Zero is allowed; only values below zero are reported.
            if(en.getBigDecimal("standardcost").compareTo(BigDecimal.ZERO) < 0){
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s",
                                "MatCostSaveOpValidate_1", "macc-cad-opplugin"), i));
            }
            i++;
        }

        String source = (String)dataEntity.getValue("source");
        // Only records with an empty source get the cost type checks.
        if(CadEmptyUtils.isEmpty(source)){
            // 成本类型
            DynamicObject costType = (DynamicObject) dataEntity.getValue("costtype");
            if(CadEmptyUtils.isEmpty(costType)){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败。请填写成本类型。",
                                "MatCostSaveOpValidate_2", "macc-cad-opplugin"));
                // Without a cost type the query below cannot be built, so validation of this
                // record stops here.
                return;
            }
            // Looks for any material cost of the same cost type whose source is "1". One such
            // record blocks saving every record of that cost type that has no source.
            QFilter filter = new QFilter("costtype", "=", costType.getLong("id"));
            filter.and(new QFilter("source", "=", "1"));
            DynamicObject[] selectMatcostinfo = BusinessDataServiceHelper.load(
                    "cad_matcostinfo", "material", new QFilter[] { filter });
            if(selectMatcostinfo.length > 0){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败。物料成本信息在进行卷算更新后，不允许手工编辑,请通过成本更新操作更新。",
                                "MatCostSaveOpValidate_3", "macc-cad-opplugin"));
            }
        }
    }

    /**
     * Returns true as soon as one auxiliary property's flexfield is not found in flex as a key.
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId,String flex) {
        // Loads the bd_auxproperty records for the collected ids and looks for each flexfield as a
        // quoted key followed by a colon in the flex text. For example, flexfield f1 passes only
        // if the text "f1": appears in flex.
        Boolean isNotExist = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper
                .load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if (!flex.contains("\"" + aux.getString("flexfield") + "\":")) {
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }
}
