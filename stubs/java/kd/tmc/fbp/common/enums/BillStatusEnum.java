/*
 * Stand-in for the treasury base module's bill status codes.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
