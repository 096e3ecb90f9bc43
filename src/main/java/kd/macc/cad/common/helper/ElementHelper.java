package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素帮助类
 */
public class ElementHelper {

    /**
     * 物料默认子要素: for each material, its default [element id, sub element id] in the org, read
     * from the material default sub element setting (cad_matdefsubelement: org, material,
     * subelement, enable) and the sub element's element (cad_elementdetail, first row). With
     * onlyEnable only enabled settings count. A material with no setting, or whose sub element
     * has no element, is absent from the map.
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean onlyEnable) {
        Map<Long, Long[]> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("material", "in", materialIds));
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        Map<Long, Long> matToSub = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_matdefsubelement", "material,subelement",
                new QFilter[]{filter})) {
            // putIfAbsent keeps the first row read when a material has several settings; which one
            // is first follows the query's row order.
            matToSub.putIfAbsent(row.getLong("material"), row.getLong("subelement"));
        }
        // No setting found, so the element query is skipped.
        if (matToSub.isEmpty()) {
            return result;
        }
        Map<Long, Long> subToElement = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[]{new QFilter("subelement", "in", matToSub.values())})) {
            // A sub element listed under several elements maps to the element of the first row
            // read.
            subToElement.putIfAbsent(row.getLong("subelement"), row.getLong("element"));
        }
        for (Map.Entry<Long, Long> entry : matToSub.entrySet()) {
            Long elementId = subToElement.get(entry.getValue());
            // Materials whose sub element has no element row are left out rather than given a null
            // element.
            if (elementId != null) {
                // Value layout is [element id, sub element id], e.g. {1001L, 2002L}.
                result.put(entry.getKey(), new Long[]{elementId, entry.getValue()});
            }
        }
        return result;
    }
}
