package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算维度帮助类
 */
public class CalcDimenHelper {

    /**
     * 影响成本的辅助属性: reduces the auxiliary property value (bd_flexauxprop, its value a JSON of
     * flex field to value id) to the flex fields of the material's auxiliary properties marked
     * isaffectprice. For {"f1":101,"f2":"L"} where only f1 affects cost this gives the record of
     * {"f1":101}, found by value or created. Null when there is no value, the material uses no
     * auxiliary properties, or none of the value's fields affect cost.
     */
    public static Object getAffectAuxpty(Object material, Object auxpty) {
        DynamicObject aux = toObject(auxpty, "bd_flexauxprop");
        DynamicObject mat = toObject(material, "bd_material");
        if (aux == null || mat == null || !mat.getBoolean("isuseauxpty")) {
            return null;
        }
        Set<Long> auxptyIds = new HashSet<>();
        for (DynamicObject entry : mat.getDynamicObjectCollection("auxptyentry")) {
            if (entry.getBoolean("isaffectprice")) {
                // These are the ids of the properties that affect cost. Their flexfield names are
                // matched against the value's keys.
                auxptyIds.add(entry.getLong("auxpty.id"));
            }
        }
        if (auxptyIds.isEmpty()) {
            return null;
        }
        Set<String> flexFields = new HashSet<>();
        for (DynamicObject property : BusinessDataServiceHelper.load(auxptyIds.toArray(),
                EntityMetadataCache.getDataEntityType("bd_auxproperty"))) {
            flexFields.add(property.getString("flexfield"));
        }

        String value = aux.getString("value");
        // A value that is not a JSON object gives null rather than a parse error.
        if (value == null || !value.trim().startsWith("{")) {
            return null;
        }
        // OrderedField and the ordered JSONObject keep the value's field order, so the reduced
        // text can match the stored text of the same combination.
        JSONObject flex = JSON.parseObject(value, Feature.OrderedField);
        JSONObject affect = new JSONObject(true);
        for (Map.Entry<String, Object> field : flex.entrySet()) {
            if (flexFields.contains(field.getKey())) {
                affect.put(field.getKey(), field.getValue());
            }
        }
        if (affect.isEmpty()) {
            return null;
        }
        // Every field affects cost: the value stays as it is.
        if (affect.size() == flex.size()) {
            return aux;
        }
        String affectValue = affect.toJSONString();
        // The lookup is by exact text, so a combination already stored is reused rather than saved
        // again.
        DynamicObject exist = QueryServiceHelper.queryOne("bd_flexauxprop", "id",
                new QFilter[]{new QFilter("value", "=", affectValue)});
        if (exist != null) {
            return BusinessDataServiceHelper.loadSingle(exist.getLong("id"), "bd_flexauxprop");
        }
        DynamicObject affectAux = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
        // The id is set before saving so the new record can be returned without a reload.
        affectAux.set("id", DB.genLongId("t_bd_flexauxpropdata"));
        affectAux.set("value", affectValue);
        affectAux.set("createtime", new Date());
        // 辅助属性组合独立事务保存
        try (TXHandle txHandle = TX.requiresNew()) {
            // This save runs in its own transaction, so a rollback by the caller does not undo it.
            SaveServiceHelper.save(new DynamicObject[]{affectAux});
        }
        return affectAux;
    }

    private static DynamicObject toObject(Object value, String entity) {
        // A record is used as given, any other value is loaded as an id of entity, and null passes
        // through.
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return BusinessDataServiceHelper.loadSingle(value, entity);
    }
}
