/*
 * Works out how much credit each bond investor still occupies, keyed by investor id.
 * getEntryCreditAmountNotRe loads the bond bill and maps each investor to the amount they
 * invested. getEntryCreditAmount starts from that map and walks the audited, confirmed repayment
 * bills. A buyback repayment reduces the named investor directly; every other repayment is spread
 * over all investors in proportion to their current amount against the draw amount less buybacks
 * and earlier repayments, through repayAmountMap and then subtractRepayAmount. Investor amounts are
 * floored at zero at every step.
 */
package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 债券占用额度
 */
public class BondCreditAmount implements ICreditAmount {

    @Override
    public BigDecimal getCreditAmount(DynamicObject bill) {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditAmountNotRe(DynamicObject bill) {
        return null;
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmountNotRe(DynamicObject bill) {

        Map<Long, BigDecimal> investorAmountMap = new HashMap<>();
        // Only the id of the bill passed in is used. The bond bill is reloaded with just the
        // currency, draw amount and investor entry fields this code reads.
        DynamicObject bondBill = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "cfm_loanbill_bond",
                "currency,drawamount,investor_entry.e_investamount,investor_entry.e_investorid");
        //未找到债券单据时直接返回
        if (EmptyUtil.isEmpty(bondBill)) {
            return investorAmountMap;
        }
        DynamicObjectCollection entrys = bondBill.getDynamicObjectCollection("investor_entry");
        for (DynamicObject entry : entrys) {
            long investorId = entry.getLong("e_investorid");
            // Entries without an investor id are skipped. If two entries share an investor id, the
            // later entry's amount replaces the earlier one.
            if(EmptyUtil.isEmpty(investorId)){
                continue;
            }
            investorAmountMap.put(investorId, entry.getBigDecimal("e_investamount"));
        }
        return investorAmountMap;
    }

    @Override
    public Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bill) {
        //1、获取投资人-投资金额
        Map<Long, BigDecimal> investorAmountMap = getEntryCreditAmountNotRe(bill);
        //获取所有已审核且已确认的还款单
        DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill",
                "isbuyback,loans.e_repayamount repayamount,loans.buyback_entry.e_investorid investorid,loans.buyback_entry.e_buybackamt buybackamt",
                new QFilter[]{new QFilter("loans.e_loanbill", "=", bill.getLong("id"))
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("confirmstatus", "=", "yetconfirm")});
        //2、业务单中回购的金额，需直接冲减单个投资人金额
        List<DynamicObject> backRepays = repayBills.stream().filter(o1 -> o1.getBoolean("isbuyback")).collect(Collectors.toList());
        // Running total of all buyback amounts, taken off the draw amount later so that the
        // proportional split uses only the part not bought back.
        BigDecimal backRepayAmount = BigDecimal.ZERO;
        for (DynamicObject backRepay : backRepays) {
            long investorId = backRepay.getLong("investorid");
            BigDecimal amount = investorAmountMap.getOrDefault(investorId, BigDecimal.ZERO);
            backRepayAmount = backRepayAmount.add(backRepay.getBigDecimal("buybackamt"));
            BigDecimal remainAmount = amount.subtract(backRepay.getBigDecimal("buybackamt"));
            // Floored at zero, so an investor holding 100 with a buyback of 150 ends at 0. An
            // investor id that is not on the bond bill is added with 0.
            investorAmountMap.put(investorId, remainAmount.compareTo(BigDecimal.ZERO) > 0 ? remainAmount : BigDecimal.ZERO);
        }
        //3、业务单中除回购金额外的还款金额，需按投资人持有份额进行占比分摊还款金额
        DynamicObject bondBill = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "cfm_loanbill_bond",
                "currency,drawamount,investor_entry.e_investamount,investor_entry.e_investorid");
        //未找到债券单据时直接返回
        if (EmptyUtil.isEmpty(bondBill)) {
            return investorAmountMap;
        }
        //投资人投资比例精度取币种金额精度
        int amtPrecision = bondBill.getDynamicObject("currency").getInt("amtprecision");
        BigDecimal drawAmount = bondBill.getBigDecimal("drawamount");
        // Example: investors A 600 and B 400 with a draw amount of 1000; a buyback of 100 from A
        // leaves A at 500 and a base of 900.
        drawAmount = drawAmount.subtract(backRepayAmount);
        List<DynamicObject> notBackRepays = repayBills.stream().filter(o1 -> !o1.getBoolean("isbuyback")).collect(Collectors.toList());
        // Each non-buyback repayment is split using the investors' current amounts, which earlier
        // repayments in this loop have already reduced, against the draw amount still outstanding,
        // which each repayment reduces in turn.
        for (DynamicObject notBackRepay : notBackRepays) {
            BigDecimal repayAmount = notBackRepay.getBigDecimal("repayamount");
            Map<Long, BigDecimal> repayAmountMap = repayAmountMap(investorAmountMap,drawAmount, repayAmount, amtPrecision);
            subtractRepayAmount(investorAmountMap, repayAmountMap);
            drawAmount = drawAmount.subtract(repayAmount);
        }
        return investorAmountMap;
    }

    /**
     * 按投资人金额占比分摊还款金额
     */
    private static Map<Long, BigDecimal> repayAmountMap(Map<Long, BigDecimal> investorAmountMap, BigDecimal drawAmount, BigDecimal repayAmount, int amtPrecision) {
        // For each investor, share = investor amount × repayment ÷ drawAmount, rounded half-up to
        // the currency's amount precision. Continuing the example, a repayment of 450 gives A
        // 500×450/900 = 250 and B 400×450/900 = 200.
        Map<Long, BigDecimal> repayAmountMap = new HashMap<>(investorAmountMap.size());
        for (Map.Entry<Long, BigDecimal> investorAmount : investorAmountMap.entrySet()) {
            repayAmountMap.put(investorAmount.getKey(), investorAmount.getValue().multiply(repayAmount).divide(drawAmount, amtPrecision, RoundingMode.HALF_UP));
        }
        return repayAmountMap;
    }

    /**
     * Subtracts each investor's share from their amount in place, flooring at zero. Keys not
     * already in investorAmountMap are ignored rather than added. In the example, A goes from 500 to
     * 250 and B from 400 to 200.
     */
    private static void subtractRepayAmount(Map<Long, BigDecimal> investorAmountMap, Map<Long, BigDecimal> repayAmountMap) {
        for (Map.Entry<Long, BigDecimal> entry : repayAmountMap.entrySet()) {
            if (!investorAmountMap.containsKey(entry.getKey())) {
                continue;
            }
            BigDecimal amount = investorAmountMap.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            BigDecimal remainAmount = amount.subtract(entry.getValue());
            investorAmountMap.put(entry.getKey(), remainAmount.compareTo(BigDecimal.ZERO) > 0 ? remainAmount : BigDecimal.ZERO);
        }
    }
}
