/*
 * Stand-in for the treasury base module's credit-limit property keys, the base class of
 * CreditLimitBillProp; nothing here reads a member of it.
 */
package kd.tmc.fbp.common.property;

public class CreditLimitProp {
}
