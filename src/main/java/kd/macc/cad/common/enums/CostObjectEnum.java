package kd.macc.cad.common.enums;

/**
 * 成本核算对象规则的业务类型(biztype)
 */
public enum CostObjectEnum {

    /** 工单/委外工单: the cost object comes from a released work order line */
    BIZTYPE_RO("RO"),
    /** 生产编号: the cost object is a material with a production number */
    BIZTYPE_SO("SO"),
    /** 产品: the cost object is a material, optionally in a product group */
    BIZTYPE_FL("FL");

    /**
     * This is the stored biztype code. BIZTYPE_SO also adds the production number to the cost
     * object code.
     */
    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
