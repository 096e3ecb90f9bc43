/*
 * Fixed string codes for cost system parameter options, exposed through getValue.
 */
package kd.macc.cad.common.enums;

/**
 * 成本系统参数的取值
 */
public enum SysParamEnum {

    /** 实际成本还原计算范围: 采购入库单 */
    RESTORECALCRANGE_PURINBILL("PURINBILL"),

    /** 完工产量/资源耗用量归集方式: 按成本对象规则 */
    COMPTYPE_OBJECTRULE("OBJECTRULE"),

    /** 还原策略: 分项还原 */
    ITEMIZED_REDUCT("ITEMIZED"),

    /** 还原策略: 综合还原 */
    OVERALL_REDUCT("OVERALL");

    /**
     * The code can differ from the constant name, e.g. ITEMIZED_REDUCT holds "ITEMIZED".
     */
    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
