/*
 * Stand-in for the treasury base module's credit institution types (a credit limit's banktype).
 */
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {

    FINORG("finorg");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
