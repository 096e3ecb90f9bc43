package kd.macc.cad.common.enums;

/**
 * 费用分配单的分配状态(allocstatus)
 */
public enum ScaAllocEnum {

    /** 已分配: the allocation result is written and can be confirmed */
    ALLOCSTATUS_ALLOC("1"),
    /** 已确认: the allocation result is confirmed and can be unconfirmed */
    ALLOCSTATUS_CONFIRM("2");

    /**
     * This is the code stored in allocstatus. Compare it with getValue, not the constant's name.
     */
    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
