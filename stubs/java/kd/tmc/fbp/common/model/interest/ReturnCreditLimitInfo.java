/*
 * Stand-in for the treasury base module's credit-return information of a business bill.
 */
package kd.tmc.fbp.common.model.interest;

public class ReturnCreditLimitInfo {

    private Long returnBillId;
    private Long bizBillId;

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }
}
