package kd.macc.cad.algox.utils;

/**
 * 与 kd.macc.cad.common.utils.CadEmptyUtils 同一个工具类
 */
public class CadEmptyUtils extends kd.macc.cad.common.utils.CadEmptyUtils {
}
