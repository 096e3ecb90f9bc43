/*
 * Answers three yes/no questions about a material's version and auxiliary-property settings. Each
 * method first reloads the material by its id through the cache-backed loader, since the passed
 * reference may lack the needed fields. A missing material or id gives false.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本BOM、成本工艺路线设置帮助类：按物料(bd_material)的控制属性判断
 */
public class BomRouterHelper {

    /**
     * 物料是否启用物料版本(bd_material.isenablematerialversion)；传入的物料引用可能未带该字段，按id重新读取物料。
     */
    public static boolean isEnableMatversion(DynamicObject material) {
        DynamicObject mat = loadMaterial(material);
        return mat != null && mat.getBoolean("isenablematerialversion");
    }

    /**
     * 物料是否启用了影响成本的辅助属性：启用辅助属性(isuseauxpty)，且辅助属性分录中有影响价格(isaffectprice)的属性。
     */
    public static boolean isEnableAuxprop(DynamicObject material) {
        DynamicObject mat = loadMaterial(material);
        if (mat == null || !mat.getBoolean("isuseauxpty")) {
            return false;
        }
        // One price-affecting row is enough; a material with no such row gives false.
        for (DynamicObject row : mat.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 物料是否启用了辅助属性(isuseauxpty)，不论辅助属性是否影响成本。
     */
    public static boolean enableAuxNotEffCost(DynamicObject material) {
        DynamicObject mat = loadMaterial(material);
        return mat != null && mat.getBoolean("isuseauxpty");
    }

    private static DynamicObject loadMaterial(DynamicObject material) {
        // A null result here becomes false in every caller.
        if (material == null || material.getPkValue() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material");
    }
}
