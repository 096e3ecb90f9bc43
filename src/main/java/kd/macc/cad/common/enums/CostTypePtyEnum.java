package kd.macc.cad.common.enums;

/**
 * 成本类型属性(cad_costtype.type)
 */
public enum CostTypePtyEnum {

    /** 核算成本: its price lists come from the accounting, not from manual entry or import */
    CALCULATING("0");

    /**
     * This is the code stored in cad_costtype.type.
     */
    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
