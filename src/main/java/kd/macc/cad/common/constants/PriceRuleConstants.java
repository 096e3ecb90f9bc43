package kd.macc.cad.common.constants;

/**
 * 取价规则常量: 预置的"手工录入"取价规则id
 * The ids of the preset manual price rules, set on a price list entered by hand (datasrc empty or
 * "manual"); a price-list audit compares records of the same price rule only.
 */
public class PriceRuleConstants {

    /** 物料标准采购价目表-手工录入 */
    public static final Long PUR_MANUALLY_ID = 1001L;

    /** 资源外协价-手工录入 */
    public static final Long OUTRES_MANUALLY_ID = 1002L;

    /** 标准资源费率(自制资源)-手工录入 */
    public static final Long SELFRES_MANUALLY_ID = 1003L;
}
