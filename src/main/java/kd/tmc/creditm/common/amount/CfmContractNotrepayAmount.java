/*
 * Measures how much of a loan contract's credit is still unpaid, both as one total and split by
 * syndicate bank. The totals come straight from the bill's amount and repaid-amount fields. The
 * per-bank figures come from queries: bank shares from the contract's syndicate entries, then
 * audited, confirmed repayments summed per bank and taken off each bank's share.
 */
package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款合同未还金额
 */
public class CfmContractNotrepayAmount implements ICreditAmount {
    @Override
    public BigDecimal getCreditAmount(DynamicObject bill) {
        // 合同金额-已还款金额
        BigDecimal bizAmount = bill.getBigDecimal("amount");
        BigDecimal repayAmount = bill.getBigDecimal("repayamount");
        // Contract amount minus repaid amount, floored at zero, so an amount of 1000 with 1200
        // repaid gives 0.
        BigDecimal notRepayAmount = bizAmount.subtract(repayAmount);
        return notRepayAmount.compareTo(BigDecimal.ZERO) > 0 ? notRepayAmount : BigDecimal.ZERO;
    }
    @Override
    public BigDecimal getCreditAmountNotRe(DynamicObject bill) {
        return bill.getBigDecimal("amount");
    }
    @Override
    public Map<Long, BigDecimal> getEntryCreditAmountNotRe(DynamicObject bill) {
        Map<Long, BigDecimal> bankToAmountMap = new HashMap<>();
        // Reads only syndicate entries whose e_creditlimit equals 0. Each row carries one entry's
        // bank and share amount.
        DynamicObjectCollection conBillSls = QueryServiceHelper.query("cfm_loancontractbill",
                "id,banksyndicate_entry.e_shareamount shareamount,banksyndicate_entry.e_bank bankid",
                new QFilter[]{new QFilter("id", "=", bill.getLong("id"))
                        .and("banksyndicate_entry.e_creditlimit", "=", 0)});
        if (EmptyUtil.isEmpty(conBillSls)) {
            return bankToAmountMap;
        }
        // 银行额度维度的占用付款金额
        return conBillSls.stream().collect(Collectors.toMap(o -> o.getLong("bankid"), o -> o.getBigDecimal("shareamount"), (v1, v2) -> v2));
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bill) {
        Map<Long, BigDecimal> bankToAmountMap = getEntryCreditAmountNotRe(bill);
        //合同中所有已审核且已确认的还款单
        DataSet repayDs = QueryServiceHelper.queryDataSet("getEntryCreditAmount", "cfm_repaymentbill",
                        "slentryentity.s_bank bankid,slentryentity.s_repayamount repayamt",
                        new QFilter[]{new QFilter("loancontractbill", "=", bill.getLong("id"))
                                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .and("confirmstatus", "=", "yetconfirm")}, null)
                .groupBy(new String[]{"bankid"}).sum("repayamt").finish();
        if (repayDs.isEmpty()) {
            repayDs.close();
            return bankToAmountMap;
        }
        for(Row row:repayDs){
            Long bankId = row.getLong("bankid");
            // Banks that have repayments but no share in the map are skipped, so the result only
            // ever holds banks returned by the share query.
            if (!bankToAmountMap.containsKey(bankId)) {
                continue;
            }
            // The bank's share minus its summed repayments; a share of 500 with 150 repaid becomes
            // 350.
            bankToAmountMap.put(bankId, bankToAmountMap.getOrDefault(bankId, BigDecimal.ZERO).subtract(row.getBigDecimal("repayamt")));
        }
        repayDs.close();
        return bankToAmountMap;
    }
}
