/*
 * Computes the credit a letter of credit uses. getCreditAmountNotRe raises the credit amount by
 * its upper tolerance percentage, subtracts any linked surety amount converted into the credit's
 * currency, and rounds to that currency's precision. getCreditAmount then also subtracts the done
 * amounts of all audited arrival bills for this letter of credit. No per-entry split is given.
 */
package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 信用证可用额度
 */
public class LcLetteCreditAmount implements ICreditAmount {

    @Override
    public BigDecimal getCreditAmount(DynamicObject bill) {
        BigDecimal creditAmount = getCreditAmountNotRe(bill);
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival",
                "doneamount", new QFilter[]{new QFilter("lettercredit", "=", bill.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        // Sum of doneamount over the audited arrivals. With no arrivals this is zero, so the
        // credit amount is returned unchanged.
        BigDecimal payAmount = arrivalBills.stream().map(o -> o.getBigDecimal("doneamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return creditAmount.subtract(payAmount);
    }
    @Override
    public BigDecimal getCreditAmountNotRe(DynamicObject bill) {
        //额度计算公式:可使用额度=信用证金额*（1+金额上浮比例）-担保金额
        if (EmptyUtil.isEmpty(bill)) {
            return BigDecimal.ZERO;
        }
        BigDecimal amountUpper = bill.getBigDecimal("amountscaleupper");
        BigDecimal amount = bill.getBigDecimal("amount");
        DynamicObject currency = bill.getDynamicObject("currency");
        int amtprecision = currency.getInt("amtprecision");
        // The tolerance percentage is divided by ONE_HUNDRED at 11 decimal places before scaling.
        // For example, an amount of 1000 with an upper tolerance of 10 gives 1000 × 1.1 = 1100.
        BigDecimal lettAmount = amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 11, RoundingMode.HALF_UP)));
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
            // The surety amount is converted only when both currencies are known and differ, using
            // the rate for the bill's org at today's date. Without a rate it is subtracted as is.
            if (currency != null && suretyCurrency != null && currency.getLong("id") != suretyCurrency.getLong("id")) {
                BigDecimal rate = TmcBusinessBaseHelper.getExchangeRateNew(suretyCurrency.getLong("id"),
                        currency.getLong("id"), bill.getDynamicObject("org").getLong("id"), DateUtils.getCurrentDate());
                suretyAmount = EmptyUtil.isEmpty(rate) ? suretyAmount : suretyAmount.multiply(rate);
            }
            lettAmount=lettAmount.subtract(suretyAmount);
        }
        // Continuing the example, a surety of 200 leaves 1100 − 200 = 900, then rounded half-up to
        // the currency's amount precision.
        return lettAmount.setScale(amtprecision, RoundingMode.HALF_UP);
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
