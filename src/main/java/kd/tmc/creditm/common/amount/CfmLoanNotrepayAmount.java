/*
 * Measures how much of a loan bill is still owed, both as one total and per syndicate bank. The
 * total reads the bill's own not-repaid amount, and the non-deducting total reads its draw amount.
 * Per-bank figures start from the share of each syndicate entry whose e_bankcreditlimit equals 0.
 * They then subtract the audited, confirmed repayments recorded against this loan bill, summed per
 * bank.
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
 * 贷款未还金额
 */
public class CfmLoanNotrepayAmount implements ICreditAmount {
    @Override
    public BigDecimal getCreditAmount(DynamicObject bill) {
        return bill.getBigDecimal("notrepayamount");
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bill) {
        Map<Long, BigDecimal> bankToAmountMap = getEntryCreditAmountNotRe(bill);
        //业务单中所有已审核且已确认的还款单
        DataSet repayDs = QueryServiceHelper.queryDataSet("getEntryCreditAmountLoan", "cfm_repaymentbill",
                        "slentryentity.s_bank bankid,slentryentity.s_repayamount repayamt",
                        new QFilter[]{new QFilter("slentryentity.s_loanbillno", "=", bill.getLong("id"))
                                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .and("confirmstatus", "=", "yetconfirm")}, null)
                .groupBy(new String[]{"bankid"}).sum("repayamt").finish();
        // With no matching repayments, the share map from getEntryCreditAmountNotRe is returned as
        // is.
        if (!repayDs.isEmpty()) {
            for (Row row : repayDs) {
                Long bankId = row.getLong("bankid");
                // Banks that have repayments but no share in the map are left out instead of being
                // added with a negative amount.
                if (!bankToAmountMap.containsKey(bankId)) {
                    continue;
                }
                bankToAmountMap.put(bankId, bankToAmountMap.getOrDefault(bankId, BigDecimal.ZERO).subtract(row.getBigDecimal("repayamt")));
            }
        }
        repayDs.close();
        return bankToAmountMap;
    }

    @Override
    public BigDecimal getCreditAmountNotRe(DynamicObject bill) {
        return bill.getBigDecimal("drawamount");
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmountNotRe(DynamicObject bill) {
        Map<Long, BigDecimal> bankToAmountMap = new HashMap<>();
        DynamicObjectCollection loanBillSls = QueryServiceHelper.query("cfm_loanbill",
                "banksyndicate_entry.id id,banksyndicate_entry.e_shareamount shareamount,banksyndicate_entry.e_bank bankid",
                new QFilter[]{new QFilter("id", "=", bill.getLong("id"))
                        .and("banksyndicate_entry.e_bankcreditlimit", "=", 0)});
        if (EmptyUtil.isEmpty(loanBillSls)) {
            return bankToAmountMap;
        }
        // 银行额度维度的占用付款金额
        return loanBillSls.stream().collect(Collectors.toMap(o -> o.getLong("bankid"), o -> o.getBigDecimal("shareamount"), (v1, v2) -> v2));
    }
}
