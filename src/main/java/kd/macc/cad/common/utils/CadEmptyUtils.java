/*
 * Java picks the overload by the argument's static type, so a value typed as Object gets only the
 * null test, even when it holds a string or a collection.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断: null, 0, 空串(含空格), 空集合/空数组都算空
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    /**
     * The primitive overload has no null case; a long argument binds here without being boxed to
     * the Long overload.
     */
    public static boolean isEmpty(long value) {
        return value == 0L;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
