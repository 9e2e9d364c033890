/*
 * Computes the credit a payment bill occupies. It is the bill amount less the surety amount of any
 * linked surety bill, with the surety amount converted into the bill's currency when the two
 * differ, then rounded to the bill currency's amount precision. getCreditAmount returns the same
 * value as getCreditAmountNotRe, so no repayments are deducted, and no per-entry split is given.
 */
package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款单-占用额度
 */
public class CdmPayCreditAmount implements ICreditAmount {

    @Override
    public BigDecimal getCreditAmount(DynamicObject bill) {
        return getCreditAmountNotRe(bill);
    }

    @Override
    public BigDecimal getCreditAmountNotRe(DynamicObject bill) {
        // A null or empty bill occupies nothing.
        if (EmptyUtil.isEmpty(bill)) {
            return BigDecimal.ZERO;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        int amtprecision = currency.getInt("amtprecision");
        BigDecimal creditAmount = bill.getBigDecimal("amount");

        //减去担保额度
        DynamicObject suretyBill = UseCreditHelper.loadSuretyBillByDebit(bill.getLong("id"));
        if (EmptyUtil.isNoEmpty(suretyBill)) {
            BigDecimal suretyAmount = suretyBill.getBigDecimal("suretyamount");
            // 担保币别转换成单据币别
            long debtcurrency = suretyBill.getLong("currency");
            DynamicObject suretyCurrency = null;
            if (EmptyUtil.isNoEmpty(debtcurrency)) {
                suretyCurrency = TmcDataServiceHelper.loadSingleFromCache(debtcurrency, "bd_currency");
            }
            // Conversion happens only when both currencies are known and their ids differ. The
            // rate runs from the surety currency to the bill currency, for the bill's org at
            // today's date. If no rate comes back, the surety amount is used unconverted.
            if (currency != null && suretyCurrency != null && currency.getLong("id") != suretyCurrency.getLong("id")) {
                BigDecimal rate = TmcBusinessBaseHelper.getExchangeRateNew(suretyCurrency.getLong("id"),
                        currency.getLong("id"), bill.getDynamicObject("org").getLong("id"), DateUtils.getCurrentDate());
                suretyAmount = EmptyUtil.isEmpty(rate) ? suretyAmount : suretyAmount.multiply(rate);
            }
            creditAmount = creditAmount.subtract(suretyAmount);
        }
        // Rounding is applied once, after the subtraction, so the converted surety amount keeps
        // full precision until here. For example, 1000.00 − 333.333 at precision 2 gives 666.67.
        return creditAmount.setScale(amtprecision, RoundingMode.HALF_UP);
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmountNotRe(DynamicObject bill) {
        return null;
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bill) {
        return null;
    }

}
