/*
 * Tests UseCreditHelper against loan, bond and payable bills saved in the test store. The areas
 * covered are credit amounts (read through a configured amount plugin or straight from the bill
 * field), per-entry amounts, config lookups and bill filters, legality checks for credit use,
 * loading credit-use records, row validation messages, business-code checks and outstanding
 * amounts. Before each test, orgAndBank creates org A and the bank, and the loan and bond builders
 * depend on both. The config builders produce a creditm_useconfig with the AUDITED filter and
 * three field-mapping rows, and save it only when an enable flag is given, so tests can also pass
 * unsaved configs straight to the helper.
 */
package kd.tmc.creditm.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.StoreTest;

/**
 * Each test builds its own bills and configs. Decimals are compared with compareTo where the scale
 * is not under test, and with toPlainString where the scale itself is checked.
 */
class UseCreditHelperTest extends StoreTest {

    /**
     * A single filter row, billstatus = "C". It serves both as the config's filtercon_tag and,
     * parsed directly, as the condition in configLookupsAndBillFilter. It is what drops bills
     * saved with status "A".
     */
    private static final String AUDITED = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}";
    /**
     * Amount plugin class named by the configs. The assertions show it returns notrepayamount
     * rounded to the currency's places, and drawamount when circle is true.
     */
    private static final String LOAN_PLUGIN = "kd.tmc.creditm.common.amount.CfmLoanNotrepayAmount";

    /**
     * Both fields are recreated before every test, so a test never sees another test's org or
     * bank.
     */
    private DynamicObject orgA;
    /**
     * The bank is the creditor of every loan, its syndicate row's bank and the bond's investor, so
     * bankId keys the entry-amount maps.
     */
    private DynamicObject bank;

    /** A config of cfm_loanbill selecting audited bills, saved when enable is given. */
    private static DynamicObject config(String enable, String plugin, String amtProp, String creditEntry) {
        return config("cfm_loanbill", enable, plugin, amtProp, creditEntry);
    }

    /** The same config of another bill type. */
    private static DynamicObject config(String bizType, String enable, String plugin, String amtProp, String creditEntry) {
        // Every call saves a new bos_entityobject for biztype, while biztypenum holds the same
        // bill-type string that the lookups are called with.
        DynamicObject config = obj("creditm_useconfig", "biztype", save("bos_entityobject", "number", bizType),
                "biztypenum", bizType, "enable", enable, "filtercon_tag", AUDITED, "billnoprop", "billno",
                "currencyprop", "currency", "creditprop", "creditway", "amtprop", amtProp, "startdateprop", "bizdate",
                "enddateprop", "expiredate", "amountplugin", plugin, "creditentry", creditEntry);
        // The three entry rows map usage fields to bill fields. The key "creditot" maps to the
        // bill's "creditor", which getSelectProps returns under that key.
        row(config, "entryentity", "field", "org", "fieldname", "org");
        row(config, "entryentity", "field", "creditot", "fieldname", "creditor");
        row(config, "entryentity", "field", "credittype", "fieldname", "credittype");
        // With enable "1" the config is saved and enabled, and with "0" it is saved but ignored by
        // the lookups. With null it stays unsaved and reaches the helper only when passed in
        // directly.
        return enable == null ? config : save(config);
    }

    @BeforeEach
    void orgAndBank() {
        orgA = org("A", null);
        bank = finOrg("BK", null);
    }

    /** Drawn 1000, not repaid 600.129, bank's share 400. */
    private DynamicObject loan(String no, String status, DynamicObject org, String creditWay) {
        // notrepayamount carries three decimals so that rounding to the currency's two places
        // shows up in the results. drawamount 1000 is the amount used when circle is true.
        DynamicObject loan = obj("cfm_loanbill", "billno", no, "billstatus", status, "org", org, "currency", currency(no, 2),
                "creditor", bank, "creditway", creditWay, "drawamount", 1000, "notrepayamount", bd("600.129"));
        // The bank's syndicate share of 400 is the entry amount before repayments are taken off.
        row(loan, "banksyndicate_entry", "e_bank", bank, "e_shareamount", 400);
        return save(loan);
    }

    /** An audited bond bill paid by credit, drawn 800 from one bank investor. */
    private DynamicObject bond(String no, DynamicObject org) {
        // creditway "0" matches the loans the legality checks accept. The investor row holds the
        // bank's id as a plain long, not as a reference.
        DynamicObject bond = obj("cfm_loanbill_bond", "billno", no, "billstatus", "C", "org", org, "currency", currency(no, 2),
                "creditway", "0", "drawamount", 800);
        row(bond, "investor_entry", "e_investorid", bank.getLong("id"), "e_investortype", "bank", "e_investamount", 800);
        return save(bond);
    }

    /**
     * Always queries cfm_loanbill and returns the bill numbers as a set, so order is ignored and
     * an empty set means the filter matched no bill.
     */
    private static Set<String> billNos(QFilter filter) {
        return QueryServiceHelper.query("cfm_loanbill", "billno", new QFilter[]{filter}).stream()
                .map(o -> o.getString("billno")).collect(Collectors.toSet());
    }

    @Test
    void creditAmountThroughConfiguredPlugin() {
        // The loan has no org; the amount tests do not filter by org.
        DynamicObject loan = loan("L1", "C", null, "0");
        // An audited, confirmed repayment of 150.004 by the bank against L1. It lowers only the
        // bank's entry amount, while the bill-level 600.13 read from notrepayamount stays the
        // same.
        DynamicObject repay = obj("cfm_repaymentbill", "billstatus", "C", "confirmstatus", "yetconfirm");
        row(repay, "slentryentity", "s_loanbillno", loan, "s_bank", bank, "s_repayamount", bd("150.004"));
        save(repay);
        // With an empty creditentry, getBillCreditAmount returns the whole bill amount whatever
        // bank id is passed, as the next assertions show.
        DynamicObject config = config("1", LOAN_PLUGIN, "notrepayamount", "");
        Map<String, String> props = UseCreditHelper.getSelectProps(config);
        assertEquals(List.of("notrepayamount", "creditor"), List.of(props.get("amtprop"), props.get("creditot")));
        DynamicObject bill = UseCreditHelper.getBizBill(config, loan.getPkValue());
        assertEquals("L1", bill.getString("billno"));
        long bankId = bank.getLong("id");
        // 600.129 -> 600.13 at the currency's 2 places; circle: drawamount 1000
        assertEquals("600.13", UseCreditHelper.getCreditAmount(config, bill).toPlainString());
        // Circle mode reads drawamount instead: 1000 scaled to the currency's 2 places gives
        // "1000.00".
        assertEquals("1000.00", UseCreditHelper.getCreditAmount(config, bill, true).toPlainString());
        assertEquals("600.13", UseCreditHelper.getBillCreditAmount(config, bill, bankId, false).toPlainString());
        // bank: 400-150.004 = 249.996 -> 250.00; circle: 400.00
        assertEquals(Map.of(bankId, bd("250.00")), UseCreditHelper.getEntryCreditAmount(config, bill));
        // Circle mode leaves out the repayment, giving the full share 400.00.
        assertEquals(Map.of(bankId, bd("400.00")), UseCreditHelper.getEntryCreditAmount(config, bill, true));
        // Changed in memory only and passed directly. With an entry set, the bill amount for a
        // bank becomes that bank's entry amount, and a bank id without a row (-1) gives zero.
        config.set("creditentry", "banksyndicate_entry");
        assertEquals("250.00", UseCreditHelper.getBillCreditAmount(config, bill, bankId, false).toPlainString());
        assertEquals(0, UseCreditHelper.getBillCreditAmount(config, bill, -1L, false).signum());
        // a bond bill: its branch also loads the investors' types
        DynamicObject bondConfig = config("cfm_loanbill_bond", "1", "", "drawamount", "investor_entry");
        DynamicObject bond = UseCreditHelper.getBizBill(bondConfig, bond("B1", orgA).getPkValue());
        assertEquals("B1", bond.getString("billno"));
        assertEquals("bank", bond.getDynamicObjectCollection("investor_entry").get(0).getString("e_investortype"));
        assertEquals(0, bd("800").compareTo(UseCreditHelper.getCreditAmount(bondConfig, bond)));
    }

    @Test
    void creditAmountWithoutUsablePlugin() {
        DynamicObject bill = loan("L1", "C", null, "0");
        // An unsaved config with an empty plugin. Its creditentry is set, yet the entry map stays
        // empty and the bank's bill amount is zero.
        DynamicObject plain = config(null, "", "notrepayamount", "banksyndicate_entry");
        // the raw field, not rounded; no entry amounts
        assertEquals(0, bd("600.129").compareTo(UseCreditHelper.getCreditAmount(plain, bill)));
        assertTrue(UseCreditHelper.getEntryCreditAmount(plain, bill).isEmpty());
        assertEquals(0, UseCreditHelper.getBillCreditAmount(plain, bill, bank.getLong("id"), false).signum());
        // A plugin class that cannot be found yields zero and an empty map rather than an
        // exception.
        DynamicObject missing = config(null, "kd.no.SuchPlugin", "notrepayamount", "");
        assertEquals(0, UseCreditHelper.getCreditAmount(missing, bill).signum());
        assertTrue(UseCreditHelper.getEntryCreditAmount(missing, bill).isEmpty());
        // currency field not on the bill: 6 places
        DynamicObject noCurrency = config(null, LOAN_PLUGIN, "notrepayamount", "");
        // Only the currency lookup changes, so 600.129 is scaled to 6 places: "600.129000".
        noCurrency.set("currencyprop", "nosuch");
        assertEquals("600.129000", UseCreditHelper.getCreditAmount(noCurrency, bill).toPlainString());
        // a plugin giving null reads as zero
        DynamicObject nullAmount = config(null, "kd.tmc.creditm.common.amount.BondCreditAmount", "drawamount", "");
        assertEquals(0, UseCreditHelper.getCreditAmount(nullAmount, bill, true).signum());
    }

    @Test
    void configLookupsAndBillFilter() {
        // L2 is unaudited in org A, L3 is audited in org A, and L4 is audited in another org. This
        // spread lets the two filters below be told apart.
        loan("L2", "A", orgA, "0");
        loan("L3", "C", orgA, "0");
        loan("L4", "C", org("B", null), "0");
        DynamicObject config = config("1", "", "drawamount", "");
        assertEquals(config.getPkValue(), UseCreditHelper.getUseConfig("cfm_loanbill").getPkValue());
        assertEquals(config.getPkValue(), UseCreditHelper.getUseConfigFromType("cfm_loanbill").getPkValue());
        // audited and of org A
        assertEquals(Set.of("L3"), billNos(UseCreditHelper.getBizQfilter(config, orgA)));
        // getFilter takes the condition alone, with no org part, so both audited bills L3 and L4
        // match.
        FilterCondition condition = SerializationUtils.fromJsonString(AUDITED, FilterCondition.class);
        assertEquals(Set.of("L3", "L4"),
                billNos(UseCreditHelper.getFilter(EntityMetadataCache.getDataEntityType("cfm_loanbill"), condition)));
        // a row naming a field the bill lacks is left out
        FilterCondition unknown = SerializationUtils.fromJsonString(AUDITED.replace("]}",
                ",{\"fieldName\":\"nosuchfield\",\"compareType\":\"=\",\"value\":\"x\"}]}"), FilterCondition.class);
        assertEquals(Set.of("L3", "L4"),
                billNos(UseCreditHelper.getFilter(EntityMetadataCache.getDataEntityType("cfm_loanbill"), unknown)));
    }

    @Test
    void configMissingOrDisabledMatchesNothing() {
        loan("L1", "C", orgA, "0");
        // Saved with enable "0", so neither lookup finds it, even though it is the only config of
        // the type.
        DynamicObject disabled = config("0", "", "drawamount", "");
        assertNull(UseCreditHelper.getUseConfig("cfm_loanbill"));
        assertNull(UseCreditHelper.getUseConfigFromType("cfm_loanbill"));
        // L1 is audited and in org A, yet a null config, or a null org with the disabled config,
        // matches no bill at all.
        assertEquals(Set.of(), billNos(UseCreditHelper.getBizQfilter(null, orgA)));
        assertEquals(Set.of(), billNos(UseCreditHelper.getBizQfilter(disabled, null)));
        // Even with no filter condition, the disabled config still matches nothing.
        disabled.set("filtercon_tag", "");
        assertEquals(Set.of(), billNos(UseCreditHelper.getBizQfilter(disabled, orgA)));
    }

    @Test
    void billLegalForCreditUse() {
        // The three loans differ in one way each: L1 passes, L2 has creditway "1", and L3 is
        // unaudited.
        long ok = loan("L1", "C", orgA, "0").getLong("id");
        long otherWay = loan("L2", "C", orgA, "1").getLong("id");
        long unaudited = loan("L3", "A", orgA, "0").getLong("id");
        // A bill type of "other" is accepted outright; bill id 1 does not have to exist.
        assertTrue(UseCreditHelper.checkbillisLegal(orgA, "other", 1L, 0L));
        // With no saved config for the bill type, the check fails even for the valid bill.
        assertFalse(UseCreditHelper.checkbillisLegal(orgA, "cfm_loanbill", ok, 0L)); // no config yet
        DynamicObject config = config("1", "", "drawamount", "");
        assertTrue(UseCreditHelper.checkbillisLegal(orgA, "cfm_loanbill", ok, 0L));
        assertFalse(UseCreditHelper.checkbillisLegal(orgA, "cfm_loanbill", otherWay, 0L));
        assertFalse(UseCreditHelper.checkbillisLegal(orgA, "cfm_loanbill", unaudited, 0L));
        // Set without saving and then passed through the config overload, so the entry row id must
        // belong to the bill: the syndicate row passes and entryId + 1 fails.
        config.set("creditentry", "banksyndicate_entry");
        long entryId = QueryServiceHelper.queryOne("cfm_loanbill", "banksyndicate_entry.id eid",
                new QFilter[]{new QFilter("id", "=", ok)}).getLong("eid");
        assertTrue(UseCreditHelper.checkbillisLegal(orgA, config, ok, entryId));
        assertFalse(UseCreditHelper.checkbillisLegal(orgA, config, ok, entryId + 1));
        // a bond bill, through its credit entry, and a payment bill, configured like the loan bill
        DynamicObject bondConfig = config("cfm_loanbill_bond", "1", "", "drawamount", "investor_entry");
        DynamicObject bond = bond("B1", orgA);
        long investorRow = bond.getDynamicObjectCollection("investor_entry").get(0).getLong("id");
        assertTrue(UseCreditHelper.checkbillisLegal(orgA, bondConfig, bond.getLong("id"), investorRow));
        assertFalse(UseCreditHelper.checkbillisLegal(org("B", null), bondConfig, bond.getLong("id"), investorRow));
        // The payable bill uses its own config with amtprop "amount", and the check compares orgs
        // the same way as for loans.
        config("cdm_payablebill", "1", "", "amount", "");
        long pay = save("cdm_payablebill", "billno", "P1", "billstatus", "C", "org", orgA, "creditway", "0", "amount", 500).getLong("id");
        assertTrue(UseCreditHelper.checkbillisLegal(orgA, "cdm_payablebill", pay, 0L));
        assertFalse(UseCreditHelper.checkbillisLegal(org("C", null), "cdm_payablebill", pay, 0L));
    }

    /**
     * Saves a cfm_use_credit record. The fixed fields come first and any extra name/value pairs in
     * more are appended, forming one flat array for obj.
     */
    private static DynamicObject use(String unique, String group, String code, String changeType, String bizType, Object... more) {
        return save(obj("cfm_use_credit", Stream.concat(Stream.of("uniquecode", unique, "groupid", group, "businesscode", code,
                "changetype", changeType, "bizbilltype", bizType), Arrays.stream(more)).toArray()));
    }

    @Test
    void loadUseCredits() {
        // U1 and U2 share group G and U3 is in group H, so the group load must return exactly two
        // records.
        DynamicObject u1 = use("U1", "G", "B1", "A", "other");
        DynamicObject u2 = use("U2", "G", "B2", "A", "other");
        use("U3", "H", "B3", "A", "other");
        assertEquals("U1", UseCreditHelper.loadSingleUseCreditById(u1.getLong("id")).getString("uniquecode"));
        assertEquals(u2.getPkValue(), UseCreditHelper.loadSingleUseCreditByUniqueCode("U2").getPkValue());
        assertEquals(u2.getPkValue(), UseCreditHelper.loadUseCreditByUniqueCode("U2").getPkValue());
        assertEquals(Set.of(u1.getPkValue(), u2.getPkValue()),
                Arrays.stream(UseCreditHelper.loadUseCreditsByGroupId("G")).map(DynamicObject::getPkValue).collect(Collectors.toSet()));
    }

    @Test
    void checkRowMessages() {
        // A row with bank, currency and a credit amount equal to the business amount. With
        // bizbilltype cfm_loanbill it passes without an expiry date, and checkRow returns an empty
        // string.
        DynamicObject valid = obj("cfm_use_credit", "finorginfo", bank, "currency", currency("CNY", 2),
                "creditamount", 200, "businessamount", 200, "bizbilltype", "cfm_loanbill");
        assertEquals("", UseCreditHelper.checkRow(valid));
        // With bizbilltype "other" and nothing filled in, the four messages are joined with no
        // separator, in the order: financial institution, credit amount, due date, currency.
        assertEquals("请先填写金融机构。请先填写占用授信金额。请先填写到期日期。请先填写币种。",
                UseCreditHelper.checkRow(obj("cfm_use_credit", "bizbilltype", "other")));
        // 200.01 against a business amount of 200 fails, while 200 passed above, so only a
        // strictly larger credit amount is rejected.
        valid.set("creditamount", bd("200.01"));
        assertEquals("占用授信金额不能大于业务金额。", UseCreditHelper.checkRow(valid));
    }

    @Test
    void businessCodeInUse() {
        // U1 is a changetype "A" record of type other, U2 is a "B" record, and U3 is an "A" record
        // of type cfm_loanbill. Only B1 held by another unique code counts as in use.
        use("U1", "G", "B1", "A", "other");
        use("U2", "G", "B2", "B", "other");
        use("U3", "G", "B3", "A", "cfm_loanbill");
        assertTrue(UseCreditHelper.checkCodeExist("B1", "U9"));
        assertFalse(UseCreditHelper.checkCodeExist("B1", "U1")); // its own record
        assertFalse(UseCreditHelper.checkCodeExist("B2", "U9")); // a release
        assertFalse(UseCreditHelper.checkCodeExist("B3", "U9")); // not of type other
    }

    @Test
    void outstandingAmounts() {
        // 1000 less the 250 already released leaves 750 outstanding for the "A" record.
        long lock = use("U1", "G", "B1", "A", "other", "businessamount", 1000, "amountreleased", 250).getLong("id");
        long release = use("U2", "G", "B2", "B", "other", "businessamount", 1000).getLong("id");
        // 1000-250; releases and unknown ids left out
        Map<Long, BigDecimal> left = UseCreditHelper.getCreditAmtMap(Set.of(lock, release, -5L));
        assertEquals(Set.of(lock), left.keySet());
        assertEquals(0, bd("750").compareTo(left.get(lock)));
    }
}
