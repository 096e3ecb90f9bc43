/*
 * Finishes the save of material cost records after the transaction. When the operation key is
 * "save", each record is normalised: the material version is cleared if the cost type does not use
 * it, the auxiliary property is replaced through CalcDimenHelper, and a calculation key is built
 * from the material, auxiliary property, configured code, track number, project, lot and the
 * extension columns present on cad_matcostinfo. Then, for any operation key, a missing currency is
 * filled from the cost type and a missing entry element from its subelement. MatCostSaveOpValidate
 * is registered as this operation's validator.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.opplugin.CommonOp;

/**
 * @Description 物料成本保存操作插件
 *
 */
public class MatCostSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field read or written later, so the operation's entities carry them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("auxpty");
        fieldKeys.add("source");
        fieldKeys.add("costtype");
        fieldKeys.add("matversion");
        fieldKeys.add("material");
        fieldKeys.add("configuredcode");
        fieldKeys.add("tracknumber");
        fieldKeys.add("project");
        fieldKeys.add("lot");
        fieldKeys.add("keycol");
        fieldKeys.add("keycolid");

        // The full extension column list is added here. endOperationTransaction later keeps only
        // the columns that exist on cad_matcostinfo.
        fieldKeys.addAll(CalcKeyHelper.getExtColList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MatCostSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> extColList = CalcKeyHelper.getExtColList();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
        // Drops extension columns that cad_matcostinfo has no property for, so the key is built
        // only from columns this entity carries.
        extColList.removeIf( extCol -> mainEntityType.findProperty(extCol) == null );
        // Only the "save" key normalises the record and rebuilds the key. The currency and element
        // fill below runs whatever the key is.
        if ("save".equals(e.getOperationKey())) {
            //成本类型不启用物料版本时，清空该字段值
            for(DynamicObject data : dataEntities){
                if(!CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))){
                    data.set("matversion",null);
                }
                // The returned value replaces auxpty and is read again for the key map below, so
                // this step must come before the key is built.
                data.set("auxpty", CalcDimenHelper.getAffectAuxpty(data.get("material"), data.get("auxpty")));

                // 设置计算关键字
                Map<String,Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material",data.get("material.masterid"));
                keycolMap.put("auxproperty", data.get("auxpty"));
                keycolMap.put("configuredcode", data.get("configuredcode.id"));
                keycolMap.put("tracknumber", data.get("tracknumber.id"));
                keycolMap.put("project", data.get("project.id"));
                keycolMap.put("lot", data.get("lot"));

                for(String key : extColList){
                    keycolMap.put(key, CalcKeyHelper.getAttrValue(data, key));
                }
                // The key is resolved from the map and the extension column list. Its text goes to
                // keycol, and its id goes to both keycolid and keycolid_id.
                Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, extColList, true);
                data.set("keycol", calcKey.getKeycol());
                data.set("keycolid", calcKey.getId());
                data.set("keycolid_id", calcKey.getId());
            }
            // Persists the edited entities with update.
            SaveServiceHelper.update(dataEntities);
        }
        /**
         * 更新维护币别、要素字段，适配导入
         */
        updateData(e, "cad_matcostinfo", true, true);

    }

    /**
     * Collects records that lack a currency (when isHaveCurrency) or an element, checked on each
     * entry when isEntity and on the header otherwise, together with the subelement ids of those
     * rows. It then maps subelements to elements in one call, reloads the collected records, fills
     * each gap and updates them. For example, a record with a currency and entries A (no element,
     * subelement 5) and B (element set) is collected with subelement id 5, and only entry A gets
     * the element mapped from 5.
     */
    private static void updateData(EndOperationTransactionArgs e, String entityName, Boolean isHaveCurrency, Boolean isEntity) {
        DynamicObject[] datas = e.getDataEntities();

        Set<Object> ids = new HashSet<>();
        Set<Long> subElementId = new HashSet<>();
        for (DynamicObject data : datas) {
            if (isHaveCurrency && data.get("currency") == null) {
                ids.add(data.getPkValue());
            }
            if (isEntity) {
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entity) {
                    if (en.get("element") == null) {
                        ids.add(data.getPkValue());
                        subElementId.add(en.getLong("subelement.id"));
                    }
                }
            }
            else {
                if (data.get("element") == null) {
                    ids.add(data.getPkValue());
                    subElementId.add(data.getLong("subelement.id"));
                }
            }

        }

        // Nothing is missing, so no lookup or reload happens.
        if (ids.size() == 0) {
            return;
        }

        Map<Long, Long> mapElement = CommonOp.getElementRelation(subElementId.toArray(new Long[0]));
        // The gaps are checked again on the reloaded records, so only empty fields are filled.
        DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        for(DynamicObject data : updateData) {
            if (isHaveCurrency && data.get("currency") == null) {
                DynamicObject costType = (DynamicObject)data.get("costtype");
                // The currency comes from the record's cost type.
                data.set("currency", costType.getLong("currency.id"));
            }
            if (isEntity) {
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entity) {
                    if (en.get("element") == null) {
                        // An entry whose subelement has no mapping gets a null element, because
                        // the map lookup returns null.
                        en.set("element", mapElement.get(en.get("subelement.id")));
                    }
                }
            }
            else {
                if (data.get("element") == null) {
                    DynamicObject subElement = (DynamicObject)data.get("subelement");
                    data.set("element", mapElement.get(subElement.getLong("id")));
                }
            }
        }

        SaveServiceHelper.update(updateData);
    }
}
