/*
 * Stand-in for the treasury base module's base-data property keys, the base class of
 * CreditUseConfigProp; nothing here reads a member of it.
 */
package kd.tmc.fbp.common.property;

public class TmcBaseDataProp {
}
