/*
 * Checks five credit-amount plugins against stored source bills and the bills that reduce them:
 * bond repayments and buybacks, sureties in another currency, loan repayments per bank, and
 * letter-of-credit arrivals. Each plugin has a total getter and a per-entry map getter, each with
 * a NotRe variant. The tests expect the NotRe ones to give the amount before repayments and the
 * others the amount after, with null where a plugin has no such amount. Unaudited bills are
 * expected not to count.
 */
package kd.tmc.creditm.common.amount;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.StoreTest;

class AmountPluginTest extends StoreTest {

    /**
     * Compares with compareTo, so scale does not matter: "0" equals 0.00.
     */
    private static void same(String expected, BigDecimal actual) {
        assertEquals(0, bd(expected).compareTo(actual));
    }

    /**
     * Strips trailing zeros so 150.0000 compares as "150"; a missing key gives a
     * NullPointerException.
     */
    private static String plain(Map<Long, BigDecimal> map, long key) {
        return map.get(key).stripTrailingZeros().toPlainString();
    }

    /**
     * investorAmounts are investor id/amount pairs, one investor_entry row each. The bond is saved
     * so repayments can point at its id, and each call also saves a new CNY currency.
     */
    private static DynamicObject bond(int draw, Object... investorAmounts) {
        DynamicObject bond = obj("cfm_loanbill_bond", "currency", currency("CNY", 2), "drawamount", draw);
        for (int i = 0; i < investorAmounts.length; i += 2) {
            row(bond, "investor_entry", "e_investorid", investorAmounts[i], "e_investamount", investorAmounts[i + 1]);
        }
        return save(bond);
    }

    /** A repayment of the bond; buybacks are investor/amount pairs. */
    private static void repay(DynamicObject bond, String status, String confirm, int amount, Object... buybacks) {
        // isbuyback is set only when buyback pairs are given. The bill holds one loans row for the
        // bond, and the buybacks are rows under that row.
        DynamicObject bill = obj("cfm_repaymentbill", "billstatus", status, "confirmstatus", confirm, "isbuyback", buybacks.length > 0);
        DynamicObject loan = row(bill, "loans", "e_loanbill", bond.getLong("id"), "e_repayamount", amount);
        for (int i = 0; i < buybacks.length; i += 2) {
            row(loan, "buyback_entry", "e_investorid", buybacks[i], "e_buybackamt", buybacks[i + 1]);
        }
        save(bill);
    }

    @Test
    void bondInvestorsAfterBuybackAndRepayments() {
        DynamicObject bond = bond(1000, 11L, 600, 22L, 400);
        // In the first repayment, investor 11 buys back 100 of the 100 repaid. The last two
        // repayments, one unaudited (A) and one unconfirmed (noconfirm), must leave the expected
        // figures unchanged.
        repay(bond, "C", "yetconfirm", 100, 11L, 100);
        repay(bond, "C", "yetconfirm", 450);
        repay(bond, "C", "yetconfirm", 180);
        repay(bond, "A", "yetconfirm", 300);
        repay(bond, "C", "noconfirm", 300);
        BondCreditAmount plugin = new BondCreditAmount();
        assertEquals(Map.of(11L, bd("600"), 22L, bd("400")), plugin.getEntryCreditAmountNotRe(bond));
        Map<Long, BigDecimal> left = plugin.getEntryCreditAmount(bond);
        // A 600-100=500, base 1000-100=900; 450: A 500-250=250, B 400-200=200, base 450;
        // 180: A 250-100=150, B 200-80=120
        assertEquals("150", plain(left, 11L));
        assertEquals("120", plain(left, 22L));
        assertEquals(2, left.size());
        // The bond gives amounts per investor only: the total with repayments is zero and the
        // total without them is null.
        same("0", plugin.getCreditAmount(bond));
        assertNull(plugin.getCreditAmountNotRe(bond));
    }

    @Test
    void bondFloorsAtZeroAndKeepsUnknownBuybackInvestor() {
        // Adds an investor row with id 0, and a buyback by investor 33, who has no investor row.
        DynamicObject bond = bond(1000, 11L, 600, 22L, 400, 0L, 50);
        repay(bond, "C", "yetconfirm", 750, 11L, 700, 33L, 50);
        repay(bond, "C", "yetconfirm", 300);
        Map<Long, BigDecimal> left = new BondCreditAmount().getEntryCreditAmount(bond);
        // A max(600-700,0)=0, 33 max(0-50,0)=0, base 1000-750=250; 300: B 400-400*300/250=-80 -> 0
        assertEquals(Set.of(11L, 22L, 33L), left.keySet());
        assertTrue(left.values().stream().allMatch(v -> v.signum() == 0));
        // a bond bill that is not stored gives nothing
        assertTrue(new BondCreditAmount().getEntryCreditAmount(obj("cfm_loanbill_bond")).isEmpty());
    }

    private static DynamicObject rateOrg(DynamicObject from, DynamicObject to, String rate) {
        // Every call saves an org numbered O on rate table 7, with one rate from → to on that
        // table.
        DynamicObject org = save("bos_org", "number", "O", "exratetable", 7L);
        save("bd_exrate", "exratetable", 7L, "orgcur", from, "cur", to, "excval", bd(rate), "effectdate", date("2000-01-01"));
        return org;
    }

    private static void surety(DynamicObject debt, String status, String bizStatus, DynamicObject currency, String amount) {
        // One entry ties the surety amount, in its own currency, to the debt bill's id.
        DynamicObject bill = obj("fbd_suretybill", "billstatus", status, "bizstatus", bizStatus);
        row(bill, "entry", "debtbillid", debt.getLong("id"), "debtcurrency", currency, "suretyamount", bd(amount));
        save(bill);
    }

    @Test
    void payBillLessConvertedSurety() {
        DynamicObject cny = currency("CNY", 2);
        DynamicObject usd = currency("USD", 2);
        DynamicObject pay = save("cdm_payablebill", "org", rateOrg(usd, cny, "7.1"), "currency", cny, "amount", 1000);
        surety(pay, "C", "surety_ing", usd, "33.3333");
        CdmPayCreditAmount plugin = new CdmPayCreditAmount();
        // 1000 - 33.3333*7.1 = 1000 - 236.66643 = 763.33357 -> 763.33
        assertEquals("763.33", plugin.getCreditAmount(pay).toPlainString());
        assertEquals("763.33", plugin.getCreditAmountNotRe(pay).toPlainString());
        assertNull(plugin.getEntryCreditAmount(pay));
        assertNull(plugin.getEntryCreditAmountNotRe(pay));
    }

    @Test
    void payBillSuretyBranches() {
        DynamicObject cny = currency("CNY", 2);
        DynamicObject usd = currency("USD", 2);
        DynamicObject org = save("bos_org", "number", "O");
        CdmPayCreditAmount plugin = new CdmPayCreditAmount();
        DynamicObject same = save("cdm_payablebill", "org", org, "currency", cny, "amount", bd("1000.005"));
        surety(same, "C", "surety_ing", cny, "100");
        // same currency, no conversion: 1000.005-100 = 900.005 -> 900.01
        assertEquals("900.01", plugin.getCreditAmount(same).toPlainString());
        DynamicObject noRate = save("cdm_payablebill", "org", org, "currency", cny, "amount", 1000);
        surety(noRate, "C", "surety_ing", usd, "100");
        // no rate for the org: surety taken as is, 1000-100
        assertEquals("900.00", plugin.getCreditAmount(noRate).toPlainString());
        DynamicObject ignored = save("cdm_payablebill", "org", org, "currency", cny, "amount", 1000);
        surety(ignored, "A", "surety_ing", cny, "100");
        surety(ignored, "C", "surety_end", cny, "200");
        // unaudited and ended sureties do not count
        assertEquals("1000.00", plugin.getCreditAmount(ignored).toPlainString());
        // A null bill gives zero rather than throwing.
        same("0", plugin.getCreditAmount(null));
    }

    @Test
    void contractNotRepaidInTotalAndPerBank() {
        DynamicObject b1 = finOrg("B1", null), b2 = finOrg("B2", null), b3 = finOrg("B3", null);
        DynamicObject contract = obj("cfm_loancontractbill", "amount", 1000, "repayamount", 300);
        row(contract, "banksyndicate_entry", "e_bank", b1, "e_shareamount", 600);
        row(contract, "banksyndicate_entry", "e_bank", b2, "e_shareamount", 400, "e_creditlimit", save("cfm_creditlimit", "number", "L"));
        save(contract);
        // Only this audited, confirmed repayment counts. B1 repays 100 + 50, and B3's 70 has no
        // share to reduce.
        repaySl(contract, null, "C", "yetconfirm", b1, 100, b1, 50, b3, 70);
        repaySl(contract, null, "A", "yetconfirm", b1, 999);
        repaySl(contract, null, "C", "noconfirm", b1, 999);
        CfmContractNotrepayAmount plugin = new CfmContractNotrepayAmount();
        // The total comes from the contract's own amount and repayamount, not from the repayment
        // bills, which would give 1000 - 220 = 780.
        same("700", plugin.getCreditAmount(contract)); // 1000-300
        same("1000", plugin.getCreditAmountNotRe(contract));
        // only B1 has no credit limit on its row; B3 has no share
        assertEquals(Map.of(b1.getLong("id"), bd("600")), plugin.getEntryCreditAmountNotRe(contract));
        Map<Long, BigDecimal> left = plugin.getEntryCreditAmount(contract);
        assertEquals(1, left.size());
        assertEquals("450", plain(left, b1.getLong("id"))); // 600-100-50
    }

    /** A repayment of a contract or a loan bill with per-bank rows (bank, amount pairs). */
    private static void repaySl(DynamicObject contract, DynamicObject loan, String status, String confirm, Object... bankAmounts) {
        // Either contract or loan may be null. Each bank/amount pair becomes one slentryentity
        // row, and all rows point at the same loan.
        DynamicObject repay = obj("cfm_repaymentbill", "billstatus", status, "confirmstatus", confirm, "loancontractbill", contract);
        for (int i = 0; i < bankAmounts.length; i += 2) {
            row(repay, "slentryentity", "s_bank", bankAmounts[i], "s_repayamount", bankAmounts[i + 1], "s_loanbillno", loan);
        }
        save(repay);
    }

    @Test
    void loanNotRepaidInTotalAndPerBank() {
        DynamicObject b1 = finOrg("B1", null), b2 = finOrg("B2", null), b3 = finOrg("B3", null);
        // For a loan bill the total is the stored notrepayamount of 640, not drawamount less the
        // 150 repaid for B1.
        DynamicObject loan = obj("cfm_loanbill", "drawamount", 1000, "notrepayamount", 640);
        row(loan, "banksyndicate_entry", "e_bank", b1, "e_shareamount", 600);
        // On loan bills the limit sits in e_bankcreditlimit rather than e_creditlimit; either way
        // B2 drops out of the per-bank maps.
        row(loan, "banksyndicate_entry", "e_bank", b2, "e_shareamount", 400, "e_bankcreditlimit", save("cfm_creditlimit", "number", "L"));
        save(loan);
        repaySl(null, loan, "C", "yetconfirm", b1, 100, b1, 50, b3, 70);
        repaySl(null, loan, "A", "yetconfirm", b1, 999);
        repaySl(null, loan, "C", "noconfirm", b1, 999);
        CfmLoanNotrepayAmount plugin = new CfmLoanNotrepayAmount();
        same("640", plugin.getCreditAmount(loan));
        same("1000", plugin.getCreditAmountNotRe(loan));
        assertEquals(Map.of(b1.getLong("id"), bd("600")), plugin.getEntryCreditAmountNotRe(loan));
        Map<Long, BigDecimal> left = plugin.getEntryCreditAmount(loan);
        assertEquals(1, left.size());
        assertEquals("450", plain(left, b1.getLong("id"))); // 600-100-50
    }

    @Test
    void notRepaidFloorAndNoRepayments() {
        DynamicObject b1 = finOrg("B1", null);
        // Repaid more than the amount, so the total floors at zero; with no repayment bills, each
        // bank keeps its full share.
        DynamicObject contract = obj("cfm_loancontractbill", "amount", 1000, "repayamount", 1200);
        row(contract, "banksyndicate_entry", "e_bank", b1, "e_shareamount", 600);
        save(contract);
        same("0", new CfmContractNotrepayAmount().getCreditAmount(contract)); // max(1000-1200, 0)
        assertEquals(Map.of(b1.getLong("id"), bd("600")), new CfmContractNotrepayAmount().getEntryCreditAmount(contract));
        // A loan bill with no header amounts still yields its per-bank share.
        DynamicObject loan = obj("cfm_loanbill");
        row(loan, "banksyndicate_entry", "e_bank", b1, "e_shareamount", 300);
        save(loan);
        assertEquals(Map.of(b1.getLong("id"), bd("300")), new CfmLoanNotrepayAmount().getEntryCreditAmount(loan));
    }

    @Test
    void letterOfCreditWithToleranceLessSuretyAndArrivals() {
        DynamicObject cny = currency("CNY", 2);
        // amountscaleupper is a percentage tolerance on the amount: 12.345 raises 1000 to 1123.45.
        DynamicObject lc = save("lc_lettercredit", "org", org("O", null), "currency", cny, "amount", 1000, "amountscaleupper", bd("12.345"));
        surety(lc, "C", "surety_ing", cny, "200");
        save("lc_arrival", "lettercredit", lc, "billstatus", "C", "doneamount", 300);
        // An unaudited arrival, which is not subtracted.
        save("lc_arrival", "lettercredit", lc, "billstatus", "A", "doneamount", 100);
        LcLetteCreditAmount plugin = new LcLetteCreditAmount();
        // 1000*(1+12.345/100) - 200 = 1123.45 - 200 = 923.45; less audited arrival 300 = 623.45
        assertEquals("923.45", plugin.getCreditAmountNotRe(lc).toPlainString());
        // Arrivals reduce only the total with repayments; the NotRe total stops after the surety.
        same("623.45", plugin.getCreditAmount(lc));
        // A letter of credit has no per-entry map.
        assertNull(plugin.getEntryCreditAmount(lc));
    }
}
