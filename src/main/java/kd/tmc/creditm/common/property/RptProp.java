/*
 * Base class of the credit report property keys; CreditAmountRptProp extends it.
 */
package kd.tmc.creditm.common.property;

public class RptProp {
}
