/*
 * Stand-in for the treasury base module's enable flag of base data.
 */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
