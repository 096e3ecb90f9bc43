/*
 * Shared helpers for cost data operations. updateData runs at the end of an operation transaction:
 * it normalizes auxiliary properties, computes the calc key on the passed records and saves them.
 * It then reloads the records still lacking currency or cost element and fills those values from
 * the cost type and from getElementRelation, saving again. getAuptyInfo renders a flex JSON value
 * as readable name:value pairs using auxiliary property metadata.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

public class CommonOp {


    /**
     * Maps each sub-element id to its cost element from cad_elementdetail; when several rows share
     * a sub-element, the first row returned wins. Sub-elements with no row are absent, so lookups
     * on them return null.
     */
    public static Map<Long,Long> getElementRelation(Long[] subElementId){
        Map<Long,Long> mapElement = new HashMap<>();
        QFilter qfSubElementId =new QFilter("subelement","in",subElementId);
        DynamicObjectCollection ele = QueryServiceHelper.query("cad_elementdetail",
            "element,subelement", new QFilter[]{qfSubElementId});
        for (DynamicObject el : ele) {
            long subElement = el.getLong("subelement");
            if (mapElement.containsKey(subElement)){
                continue;
            }
            mapElement.put(subElement,el.getLong("element"));
        }
        return mapElement;
    }



    public static void updateData(EndOperationTransactionArgs e,String entityName,Boolean isHaveCurrency,Boolean isEntity){
        DynamicObject[] datas = e.getDataEntities();
        Set<Object> ids = new HashSet<>();
        Set<Long> subElementId = new HashSet<>();
        // The first pass only gathers the primary keys of records needing a second pass and the
        // sub-element ids to resolve; a record can qualify several times, but the set keeps it
        // once.
        for (DynamicObject data : datas) {
            if (isHaveCurrency){
                //给币别赋值
                if (data.get("currency") == null){
                    ids.add(data.getPkValue());
                }
            }
            if (data.get("element") == null){
                ids.add(data.getPkValue());
                subElementId.add(data.getLong("subelement.id"));
            }

            // Entry rows are picked by whether extsubelement is present, so their extelement is
            // refreshed from the relation even if it is already set.
            if (isEntity){
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entity) {
                    if (en.get("extsubelement") != null) {
                        ids.add(data.getPkValue());
                        subElementId.add(en.getLong("extsubelement.id"));
                    }
                }
            }

            // Resource rate and resource output records get no key; for every other type, auxpty
            // is first reduced by CalcDimenHelper against the material, and that reduced value
            // goes into the key map.
            if (!"cad_resourcerate".equals(data.getDataEntityType().getName()) &&
                    !"cad_resourceout".equals(data.getDataEntityType().getName())) {
                data.set("auxpty",CalcDimenHelper.getAffectAuxpty(data.get("material"), data.get("auxpty")));

                //计算关键列key
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", data.get("material.masterid"));
                keycolMap.put("auxproperty", data.get("auxpty"));
                keycolMap.put("configuredcode", data.get("configuredcode.id"));
                keycolMap.put("tracknumber", data.get("tracknumber.id"));
                keycolMap.put("project", data.get("project.id"));
                keycolMap.put("lot", data.get("lot"));
                // The key combines material master id, auxiliary property, configured code, track
                // number, project and lot; its text goes to keycol and its id to both keycolid and
                // keycolid_id.
                Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
                data.set("keycol", calcKey.getKeycol());
                data.set("keycolid", calcKey.getId());
                data.set("keycolid_id", calcKey.getId());
            }
        }
        // This update has to come before the reload: the second update writes the reloaded
        // objects, so without it they would carry the old auxpty and key back to storage.
        SaveServiceHelper.update(datas);

        // When no record lacks currency or element and none has extended sub-element rows, the
        // work ends after the first save.
        if (ids.size() == 0){
            return;
        }

        Map<Long,Long> mapElement = getElementRelation(subElementId.toArray(new Long[0]));

        // Records are reloaded by primary key with the metadata of entityName, so the fills below
        // work on stored values, including the key just saved.
        DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject data : updateData) {
            if (isHaveCurrency){
                //给币别赋值
                if (data.get("currency") == null){
                    // Currency defaults to the currency of the record's cost type.
                    DynamicObject costType = (DynamicObject)data.get("costtype");
                    data.set("currency",costType.getLong("currency.id"));
                }
            }
            if ("cad_outsourceprice".equals(entityName)
                    && "save".equals(e.getOperationKey())){

                //成本类型未启用物料版本时，清除物料版本
                if (!CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))){
                    data.set("matversion", 0L);
                }

            }


            if (data.get("element") == null){
                DynamicObject subElement = (DynamicObject)data.get("subelement");
                // Element comes from the relation keyed by the sub-element id; a sub-element
                // without a cad_elementdetail row leaves element null.
                data.set("element",mapElement.get(subElement.getLong("id")));
            }
            if (isEntity){
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entity) {
                    if (en.get("extsubelement") == null){
                        continue;
                    }
                    en.set("extelement",mapElement.get(en.get("extsubelement.id")));
                }
            }

        }
        SaveServiceHelper.update(updateData);
    }



    /**
     * Parses the flex JSON by hand. For {"f1":101,"f2":"L"}, the keys become f1 and f2 with quotes
     * removed, and the values stay raw: 101 and "L", quotes kept. A piece without a colon, as in
     * the empty object {}, is skipped. Input not starting with "{" returns null.
     */
    public static String getAuptyInfo(Set<Long> auxptyId,String Flex){
        Map<String, Object> mapFlex = new HashMap<>(16);
        if (!Flex.startsWith("{")){
            return null;
        }
        Flex = Flex.substring(1,Flex.length()-1);
        String[] flexs = Flex.split(",");
        for (String flex : flexs) {
            String[] f = flex.split(":");
            if (f.length < 2){
                continue;
            }
            mapFlex.put(f[0].replace("\"",""),f[1]);
        }
        StringBuilder auxptyInfo =new StringBuilder();
        DynamicObject[] auxpty = BusinessDataServiceHelper
                .load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));

        for (DynamicObject aux : auxpty) {
            String flexField = aux.getString("flexfield");
            // Only an exact key counts, so f1 is not found inside f10.
            if(!mapFlex.containsKey(flexField)){
                continue;
            }
            Object val = mapFlex.get(flexField);
            String typeName = aux.getString("name");
            int valueType = aux.getInt("valuetype");


            // Value type 3 appends the raw flex value, quotes included; types 1 and 2 load a
            // record by that value from the value source entity and append its name; other types
            // add nothing.
            switch (valueType){
                case 3:
                    auxptyInfo.append(typeName).append(':').append(val).append("||");
                    break;
                case 1:
                case 2:
                    String valueSource = aux.getString("valuesource.number");
                    if (2 == valueType && StringUtils.isEmpty(valueSource)){
                        valueSource = "bos_assistantdata_detail";
                    }


                    DynamicObject dyFlex = BusinessDataServiceHelper
                            .loadSingle(val,EntityMetadataCache.getDataEntityType(valueSource));
                    auxptyInfo.append(typeName).append(':').append(dyFlex.getString("name")).append("||");
                    break;
                default:

            }
        }
        String returnInfo = auxptyInfo.toString();
        // Each pair ends with ||, so the last separator is cut: Color:"L"||Size:Big|| becomes
        // Color:"L"||Size:Big. With no pairs the result is an empty string.
        if (returnInfo.endsWith("||")){
            return returnInfo.substring(0,returnInfo.length()-2);
        }
        return auxptyInfo.toString();
    }
}
