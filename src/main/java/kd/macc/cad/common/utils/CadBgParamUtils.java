/*
 * Reads the text value of a background parameter from cad_bgparam by its number, with a fallback
 * to the caller's default.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本后台参数(cad_bgparam: 参数编码 number, 参数值 value)
 */
public class CadBgParamUtils {

    /**
     * 取后台参数的值; 未设置时取默认值
     */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[] { new QFilter("number", "=", key) });
        // A missing row and a null value both give the default, but a non-null empty value is
        // returned as it is.
        if (param == null || param.getString("value") == null) {
            return defaultValue;
        }
        return param.getString("value");
    }
}
