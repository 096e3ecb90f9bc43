/*
 * Splits a comma-separated field list into a set of trimmed, non-blank names.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * 计算维度字段
 */
public class CalcKeycolHelper {

    /**
     * 计算维度字段(逗号分隔)转为集合; 空值得到空集合, 集合可修改
     */
    public static Set<String> getKeySet(String calcKeyField) {
        Set<String> keySet = new HashSet<>(16);
        if (calcKeyField == null) {
            return keySet;
        }
        // " a,,b ,a" gives {a, b}: blanks are dropped, duplicates collapse and order is lost.
        for (String key : calcKeyField.split(",")) {
            if (!key.trim().isEmpty()) {
                keySet.add(key.trim());
            }
        }
        return keySet;
    }
}
