/*
 * Exercises the static helpers of CreditLimitHelper against the test store: which credit limits a
 * bill may use, how much is usable, how uses move amounts between the head and its rows, merge
 * chains, status, bank and guarantee checks, and the entry and multi-select utilities. data()
 * rebuilds the fixtures before every test. They are orgs G, its child C and a separate X; currency
 * CNY with two decimals; banks B1 and B2 of one category, B3 of another and F with none; and
 * credit types T and T2. Private helpers build limits and uses from field/value pairs and turn
 * amounts into stripped strings, so expectations read as plain numbers.
 */
package kd.tmc.creditm.common.helper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.creditm.common.helper.CreditLimitHelper.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.BillFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.creditm.common.StoreTest;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;

class CreditLimitHelperTest extends StoreTest {

    /**
     * Entity names written as sourcetype on uses; bean() takes LOAN as the current bill's entity
     * and CONTRACT as its source bill type.
     */
    private static final String LOAN = "cfm_loanbill";
    private static final String CONTRACT = "cfm_loancontractbill";
    /**
     * Rebuilt by data() before each test; c is the only org with a parent (g), which the
     * parent-org and down-share cases rely on.
     */
    private DynamicObject g, c, x, cny, cate, b1, b2, b3, f, t, t2;

    @BeforeEach
    void data() {
        g = org("G", null);
        c = org("C", g);
        x = org("X", null);
        cny = currency("CNY", 2);
        cate = save("bd_bankcate", "number", "K", "name", "K");
        b1 = finOrg("B1", cate);
        b2 = finOrg("B2", cate);
        // B3 gets a category of its own, so limits on it fail the same-category match against B1.
        b3 = finOrg("B3", save("bd_bankcate", "number", "K2", "name", "K2"));
        // F has no bank category; getBankCateIdByFinOrgId yields 0 for it, and a limit must name F
        // itself to match.
        f = finOrg("F", null);
        // The false flag gives a non-comprehensive type; the TC type built later with true is the
        // comprehensive case.
        t = creditType("T", false);
        t2 = creditType("T2", false);
    }

    @Test
    void limitFilterSelectsLimitsTheBillMayUse() {
        DynamicObject down = lim("DOWN", "downshare", b2, g); // parent org, other bank of the same category
        row(down, "entry_type", "t_credittype", t);
        save(down);
        DynamicObject appoint = save(lim("APP", "appointshare", b1, c));
        save(lim("APPG", "appointshare", b1, g)); // appointed share must list the org itself
        save(lim("CATE", "downshare", b3, g)); // other bank category
        // Kept despite B3's other category, because isignorebank skips the bank match.
        DynamicObject ignore = lim("IGN", "downshare", b3, g);
        ignore.set("isignorebank", true);
        save(ignore);
        DynamicObject type = lim("TYPE", "downshare", b1, g);
        // Dropped: its only type row is T2, not the bean's T.
        row(type, "entry_type", "t_credittype", t2);
        save(type);
        DynamicObject closed = lim("CLOSED", "downshare", b1, g);
        closed.set("isclose", true);
        save(closed);
        DynamicObject held = lim("HELD", "downshare", b1, g);
        held.set("avaramt", BigDecimal.ZERO);
        save(held);
        DynamicObject dry = lim("DRY", "downshare", b1, g);
        dry.set("avaramt", BigDecimal.ZERO);
        save(dry);
        // HELD and DRY both have nothing available. Only HELD is selected, because its 10 is held
        // by an audited use of this very bill (id 7, LOAN). DRY's matching use is only saved
        // (status A).
        use(held, "sourcebillid", 7L, "sourcetype", LOAN, "realamt", 10);
        use(dry, "sourcebillid", 7L, "sourcetype", LOAN, "realamt", 10, "billstatus", "A");
        CreditLimitUseBean bean = bean();
        assertEquals(Set.of(id(down), id(appoint), id(ignore), id(held)), ids("cfm_creditlimit", getCreditLimitFilter(bean)));
        // The filter call also writes the fin type onto the bean; B1 has a bank category, so it
        // becomes finorg.
        assertEquals("finorg", bean.getCreditFinType());
    }

    @Test
    void usableAmountIsSmallestCapPlusHeld() {
        DynamicObject l = cappedLimit();
        CreditLimitUseBean bean = bean();
        // The key joins the org, limit and type ids with no separator.
        String key = "" + id(c) + id(l) + id(t);
        // Only the audited use of bill 7 with org C counts; the saved 99 and the org-G 40 are left
        // out.
        assertEquals(Map.of(key, "20"), strs(getPreAmountByBill(id(c), 7L, LOAN)));
        Map<String, BigDecimal> held = getPreAmountByCreditType(bean);
        assertEquals(Map.of(key, "50"), strs(held)); // upstream 30 + own 20
        List<DynamicObject> list = List.of(TmcDataServiceHelper.load("cfm_creditlimit", "id", new QFilter("id", "=", id(l)).toArray()));
        fillCanUseCreditLimitAmt(bean, list);
        // limit: min(880,700,600,500)+50 = 550; framework: min(700-120, 550-120, 500-120)+50 = 430
        assertEquals("430", s(list.get(0).get("curravaamt")));
        l.getDynamicObject("framework").set("isamountcheck", true);
        assertEquals("550", avar(l, held)); // no framework cap: combination 500 + 50
        l.getDynamicObjectCollection("entry_mult").clear();
        assertEquals("650", avar(l, held)); // type 600 + 50
        row(l, "entry_type", "t_credittype", t, "t_avaramt", 450);
        assertEquals("650", avar(l, held)); // non-comprehensive type reads the first type row only
        l.set("credittype", creditType("TC", true));
        assertEquals("500", avar(l, held)); // comprehensive: min(600,450) + 50
        l.set("ismultcontrol", true);
        assertEquals("50", avar(l, held)); // combination control without a matching row: 0 + 50
    }

    @Test
    void controlRowNamesTheBindingDimension() {
        DynamicObject l = cappedLimit();
        // The bean asks for org C and type T with ratio 60 on a biz amount of 1000.
        CreditLimitUseBean bean = bean();
        // min(880,700,600,500) = combination 500, + held 50; 1000*60/100 = 600; 50.0025*2 = 100.005 -> 100.01
        assertEquals(id(t) + ",混合共享,550,600,60,2,100.01", fillRow(l, bean));
        // Without combination rows the type row (600 + 50) binds, and the label switches to the
        // type dimension.
        l.getDynamicObjectCollection("entry_mult").clear();
        assertEquals(id(t) + ",类别共享,650,600,60,2,100.01", fillRow(l, bean));
        l.getDynamicObjectCollection("entry_type").clear();
        l.set("currency", null);
        bean.setCreditRatio(null);
        // org 700 + 50; no ratio counts as 100; no currency rounds to 0 decimals
        assertEquals(id(t) + ",组织共享,750,1000,null,2,100", fillRow(l, bean));
    }

    @Test
    void mergeChainFindsSourcesAndTarget() {
        // A is merged into B and B into C; ismergesrc marks each bill that was merged onward.
        DynamicObject a = lim("A", "downshare", b1, g);
        a.set("ismergesrc", true);
        save(a);
        DynamicObject b = lim("B", "downshare", b1, g);
        b.set("ismergesrc", true);
        b.set("sourcebillids", generateMultiPropValue(b, "sourcebillids", a));
        save(b);
        DynamicObject last = lim("C", "downshare", b1, g);
        last.set("sourcebillids", generateMultiPropValue(last, "sourcebillids", b));
        save(last);
        // Follows the chain forward from A, past B, to the first bill not flagged as a merge
        // source.
        assertEquals("C", getRealCreditLimit(a).getString("number"));
        // Only direct sources come back: B, not the A behind it.
        assertEquals(List.of("B"), Arrays.stream(getMergeSrcCredit(last)).map(o -> o.getString("number")).collect(Collectors.toList()));
        // C has nothing downstream, so looking for its target throws a KDBizException naming C.
        assertEquals("授信额度C单无法找到下游单据", err(() -> getMergeTargetCredit(last)));
        // Deleting B leaves C's source id pointing at nothing, and looking up its sources now
        // throws as well.
        DeleteServiceHelper.delete("cfm_creditlimit", new QFilter("id", "=", id(b)).toArray());
        assertEquals("授信额度C单无法找到源单", err(() -> getMergeSrcCredit(last)));
    }

    @Test
    void mergeSubmitClosesSourcesAndCopiesUses() {
        DynamicObject s1 = save(lim("S1", "downshare", b1, g));
        DynamicObject s2 = save(lim("S2", "downshare", b1, g));
        // S1's use is audited and S2's only saved; both are copied onto M, keeping their amount
        // and status.
        use(s1, "amount", 100);
        use(s2, "amount", 50, "billstatus", "A");
        DynamicObject m = lim("M", "downshare", b1, g);
        m.set("sourcebillids", generateMultiPropValue(m, "sourcebillids", s1, s2));
        save(m);
        // Fixes the current user so that closeuser can be asserted.
        RequestContext.get().setCurrUserId(42L);
        mergedCreditSubmit(m);
        long today = DateUtils.getCurrentDate().getTime();
        // Both sources end closed, flagged as merge sources, and stamped with the current user and
        // date.
        for (DynamicObject s : TmcDataServiceHelper.load(new Object[]{id(s1), id(s2)}, EntityMetadataCache.getDataEntityType("cfm_creditlimit"))) {
            assertEquals("true true 42 " + today, s.getBoolean("isclose") + " " + s.getBoolean("ismergesrc") + " "
                    + s.getLong("closeuser") + " " + s.getDate("closedate").getTime());
        }
        assertEquals(Set.of("100 true C", "50 true A"), QueryServiceHelper.query("cfm_credituse", "amount,iscopy,billstatus",
                new QFilter("creditlimit", "=", id(m)).toArray()).stream()
                .map(o -> s(o.get("amount")) + " " + o.get("iscopy") + " " + o.get("billstatus")).collect(Collectors.toSet()));
        assertTrue(m.getBoolean("ismergesrcclose"));
        // A second submit copies nothing more, as the count below shows.
        mergedCreditSubmit(m);
        assertEquals(4, ids("cfm_credituse", new QFilter("id", ">", 0L)).size()); // 2 originals + 2 copies, no more
    }

    @Test
    void statusChecksNameWhatFailed() {
        DynamicObject l = lim("N1", "downshare", b1, g);
        l.set("status", "A");
        assertEquals("授信额度单[N1]非已审核状态。", err(() -> checkCreditLimitStatus("OLD", l, false)));
        // With true, the message also names the old bill that was renewed into this one.
        assertEquals("授信额度单[OLD]已进行续授信，新授信额度单[N1]非已审核状态。", err(() -> checkCreditLimitStatus("OLD", l, true)));
        l.set("isclose", true);
        // checkStatus returns the required-state label while the bill is not both audited and
        // open, and an empty string once it is.
        assertEquals("已审核、未关闭", checkStatus(l));
        l.set("status", "C");
        assertEquals("授信额度单[N1]已关闭。", err(() -> checkCreditLimitStatus("OLD", l, false)));
        assertEquals("授信额度单[OLD]已进行续授信，新授信额度单[N1]已关闭。", err(() -> checkCreditLimitStatus("OLD", l, true)));
        // checkCreditLimitLegal also refuses a closed limit.
        assertEquals("授信额度占用失败，只能占用未关闭的授信额度。", err(() -> checkCreditLimitLegal(bean(), l)));
        l.set("isclose", false);
        assertEquals("", checkStatus(l));
        assertDoesNotThrow(() -> checkCreditLimitStatus("OLD", l, true));
    }

    @Test
    void bankLegalityAndBankFilter() {
        // Returns the category pk for B1, 0 for F (no category), and an unknown id echoed back
        // unchanged.
        assertEquals(Arrays.asList(cate.getPkValue(), 0L, 999L),
                Arrays.asList(getBankCateIdByFinOrgId(id(b1)), getBankCateIdByFinOrgId(id(f)), getBankCateIdByFinOrgId(999L)));
        DynamicObject l1 = save(lim("L1", "downshare", b1, g));
        DynamicObject l2 = save(lim("L2", "downshare", b2, g));
        save(lim("L3", "downshare", b3, g));
        DynamicObject lf = save(lim("LF", "downshare", f, g));
        DynamicObject lo = lim("LO", "downshare", f, g);
        lo.set("banktype", "other");
        save(lo);
        assertEquals(Set.of(id(l1), id(l2)), ids("cfm_creditlimit", getBankFilter(b1, "finorg"))); // whole category
        assertEquals(Set.of(id(lf)), ids("cfm_creditlimit", getBankFilter(f, "finorg")));
        // Both limits name bank F, but only the one with banktype other matches the other filter,
        // and it is left out of the finorg one.
        assertEquals(Set.of(id(lo)), ids("cfm_creditlimit", getBankFilter(f, "other")));
        CreditLimitUseBean bean = bean(); // fin org B1, a bank of category K
        bean.setCreditFinType("other"); // other fin types need the limit's bank itself
        DynamicObject l = lim("L", "downshare", b2, g); // B2: same category as B1
        assertEquals("授信额度占用失败，授信机构不匹配，请检查。", err(() -> checkCreditLimitLegal(bean, l)));
        // isignorebank skips the bank match entirely.
        l.set("isignorebank", true);
        assertDoesNotThrow(() -> checkCreditLimitLegal(bean, l));
        l.set("isignorebank", false);
        bean.setCreditFinType("finorg");
        // Under finorg a shared category is enough, so B2 passes for B1.
        assertDoesNotThrow(() -> checkCreditLimitLegal(bean, l));
        l.set("bank", b3);
        // B3's different category fails with the category message instead.
        assertEquals("授信额度占用失败，授信机构对应的银行类别不匹配，请检查。", err(() -> checkCreditLimitLegal(bean, l)));
        bean.setFinOrgId(id(f)); // a non-bank fin org must be the limit's bank itself
        assertEquals("授信额度占用失败，授信机构不匹配，请检查。", err(() -> checkCreditLimitLegal(bean, l)));
        l.set("bank", f);
        assertDoesNotThrow(() -> checkCreditLimitLegal(bean, l));
    }

    @Test
    void useMovesMatchingRowsAndReleaseRestores() {
        // Rows: org G and X, types T and T2, combinations C/T and C/T2.
        DynamicObject l = lim("L", "downshare", b1, g); // org row G 1000
        row(l, "entry_org", "o_org", x, "o_avaramt", 300);
        row(l, "entry_type", "t_credittype", t, "t_avaramt", 800);
        row(l, "entry_type", "t_credittype", t2, "t_avaramt", 200);
        row(l, "entry_mult", "m_org", c, "m_credittype", t, "m_avaramt", 500);
        row(l, "entry_mult", "m_org", c, "m_credittype", t2, "m_avaramt", 100);
        DynamicObject use = obj("cfm_credituse", "org", c, "credittype", t);
        String start = "0/0/1000 0/0/1000 0/0/300 0/0/800 0/0/200 0/0/500 0/0/100"; // used/held/available: head, rows
        assertEquals(start, amts(l));
        // Using 100 for org C and type T moves the head, org row G (C's parent), type row T and
        // combination C/T; the X, T2 and C/T2 rows stay put.
        handleCreditLimtByType(l, use, bd("100"), false);
        assertEquals("100/0/900 100/0/900 0/0/300 100/0/700 0/0/200 100/0/400 0/0/100", amts(l));
        // A negative amount undoes the earlier use exactly.
        handleCreditLimtByType(l, use, bd("-100"), false);
        assertEquals(start, amts(l));
        // With true the amount goes to held instead of used, and available still drops by it.
        handleCreditLimtByType(l, use, bd("40"), true);
        assertEquals("0/40/960 0/40/960 0/0/300 0/40/760 0/0/200 0/40/460 0/0/100", amts(l));
    }

    @Test
    void usedAndHeldSumsNetOfReturns() {
        DynamicObject l = save(lim("L", "downshare", b1, g));
        use(l, "amount", 100, "returnamt", 30, "realamt", 70); // used 100-30
        use(l, "preamount", 50, "returnamt", 10, "realamt", 40); // held 50-10
        use(l, "amount", 500, "realamt", 500, "billstatus", "A"); // not audited
        use(l, "amount", 20); // realamt 0
        // Org G with type T2, kept apart from C/T in the grouped sums below.
        use(l, "org", g, "credittype", t2, "amount", 200, "realamt", 200);
        use(save(lim("O", "downshare", b1, g)), "amount", 1000, "realamt", 1000); // other limit
        // Used and held for org C and type T on L only, each net of returns: 100 - 30 and 50 - 10.
        assertEquals("70/40", s(getMultAmt(id(l), Set.of(id(c)), Set.of(id(t)))));
        // An empty org set matches nothing and yields zeros rather than failing.
        assertEquals("0/0", s(getMultAmt(id(l), Set.of(), Set.of(id(t)))));
        assertEquals(Map.of(id(t), "70/40", id(t2), "200/0"), strs(getCreditTypeAmt(id(l), Set.of(id(t), id(t2)), "credittype")));
        Map<Long, Pair<BigDecimal, BigDecimal>> byOrg = getEntryShareAmt(Set.of(id(l)), Set.of(id(c), id(g)), "org");
        assertEquals(Map.of(id(c), "70/40", id(g), "200/0"), strs(byOrg));
        // Sums the pairs of the listed keys; X has no entry and adds nothing: 70 + 200 and 40 + 0.
        assertEquals("270/40", s(getSumAmt(byOrg, Set.of(id(c), id(g), id(x)))));
    }

    @Test
    void useRecordsOfABill() {
        DynamicObject l = save(lim("L", "downshare", b1, g));
        DynamicObject shut = lim("S", "downshare", b1, g);
        shut.set("isclose", true);
        save(shut);
        // Uses of bill 7 on entries 71 to 74, across L and the closed S, plus bill 8, whose entry
        // id equals its bill id.
        DynamicObject a = rec(l, 7, 71, "2024-01-01", "amount", 10);
        DynamicObject b = rec(l, 7, 71, "2024-02-01", "amount", 20, "billstatus", "A");
        DynamicObject r = rec(l, 7, 72, "2024-03-01", "isrelease", true);
        DynamicObject cl = rec(shut, 7, 73, "2024-01-15");
        DynamicObject d = rec(l, 7, 74, "2024-01-10");
        DynamicObject w = rec(l, 8, 8, "2024-01-05");
        // newest by createtime, released or not
        assertEquals(List.of(id(r)), getPrevCreditUseRec(LOAN, 7L, id(l)).stream().map(o -> id(o)).collect(Collectors.toList()));
        // Entry 71 has a (older, audited) and b (newer, saved); the newer b is returned whatever
        // its status.
        assertEquals(id(b), id(getCreditUseBill(7L, LOAN, 71L)));
        assertNull(getCreditUseBill(7L, LOAN, 72L)); // released only
        assertEquals(id(w), id(getCreditUseBill(8L, null, null))); // bill id stands in for the entry id
        // The released r and the use on closed limit S are left out; the saved b stays in.
        assertEquals(Set.of(id(a), id(b), id(d)), queryCreditUses(7L, LOAN, null, "id").stream().map(o -> id(o)).collect(Collectors.toSet()));
        // With the entity left null, matching is by bill and entry only.
        assertEquals(Set.of("10", "20"), queryCreditUses(7L, null, 71L, null).stream().map(o -> s(o.get("amount"))).collect(Collectors.toSet()));
        // getFilter matches every use of the bill, whether released or on a closed limit.
        assertEquals(Set.of(id(a), id(b), id(r), id(cl), id(d)), ids("cfm_credituse", getFilter(LOAN, 7L)));
        delOldCreditUse(List.of(a, b, d)); // only a has another saved use (b) on its entry
        assertEquals(Set.of(id(b), id(r), id(cl), id(d)), ids("cfm_credituse", getFilter(LOAN, 7L)));
    }

    @Test
    void usedFlagReturnsAndRepeatedUses() {
        DynamicObject l = save(lim("L", "downshare", b1, g));
        DynamicObject l2 = save(lim("L2", "downshare", b1, g));
        DynamicObject a = rec(l, 7, 71, "2024-01-01");
        // A return row with return id 900 for business bill 7, which checkBillHasReturn reads
        // back.
        row(a, "returnentry", "e_returnid", 900L, "e_bizbillid", 7L);
        save(a);
        DynamicObject b = rec(l, 7, 71, "2024-02-01", "billstatus", "A");
        DynamicObject d = rec(l, 7, 74, "2024-01-10");
        rec(l2, 9, 91, "2024-01-01", "iscopy", true);
        rec(l2, 9, 92, "2024-01-01", "billstatus", "A");
        assertTrue(isCreditUsed(l));
        assertFalse(isCreditUsed(l2)); // a copy and a saved use do not count
        // Return 900 is recorded on a, so its business bill 7 comes back; the unknown return 901
        // gives 0.
        assertEquals(7L, checkBillHasReturn(Map.of(1L, info(900L, 7L)), id(l), Set.of(a.getPkValue())));
        assertEquals(0L, checkBillHasReturn(Map.of(1L, info(901L, 7L)), id(l), Set.of(a.getPkValue())));
        // An unsaved use on L2 for entry 71, older than a and b.
        DynamicObject old = obj("cfm_credituse", "creditlimit", l2, "sourcebillentryid", 71L, "modifytime", date("2023-12-01"));
        List<Pair<DynamicObject, List<DynamicObject>>> pairs = checkRepeatCreditUses(List.of(Pair.of(l, List.of(a, b, d)), Pair.of(l2, List.of(old))));
        // per entry only the newest use stays: b for entry 71 (a and old dropped), d; L2 is left without uses
        assertEquals(1, pairs.size());
        assertEquals(id(l), id(pairs.get(0).getLeft()));
        assertEquals(Set.of(id(b), id(d)), pairs.get(0).getRight().stream().map(o -> id(o)).collect(Collectors.toSet()));
    }

    @Test
    void amountConsistency() {
        DynamicObject l = lim("L", "downshare", b1, g);
        // A 1000 total with nothing used or held cannot leave 1200 available, so the message lists
        // all four amounts at the currency's two decimals.
        l.set("avaramt", bd("1200"));
        assertEquals("授信额度单“L”处理结果异常：总授信额度“1000.00”，已用额度“0.00”，预占额度“0.00”，可用额度“1200.00”，请检查数据。",
                checkCreditLimitAmt(l));
        l.set("avaramt", bd("600"));
        l.set("useamt", bd("300"));
        l.set("preuseamt", bd("100"));
        // 600 + 300 + 100 = 1000 is consistent, so the result is empty.
        assertEquals("", checkCreditLimitAmt(l));
        l.set("preuseamt", bd("-5"));
        // A negative held amount is reported; with no currency the amounts print without decimal
        // padding.
        l.set("currency", null);
        assertEquals("授信额度单“L”处理结果异常：总授信额度“1000”，已用额度“300”，预占额度“-5”，可用额度“600”，请检查数据。",
                checkCreditLimitAmt(l));
        DynamicObject l1 = lim("L1", "downshare", b1, g);
        l1.set("useamt", bd("70"));
        l1.set("preuseamt", bd("40"));
        save(l1);
        DynamicObject l2 = lim("L2", "downshare", b1, g);
        l2.set("useamt", bd("10"));
        save(l2);
        use(l1, "amount", 100, "returnamt", 30); // 70
        use(l1, "preamount", 50, "returnamt", 10); // held 40
        use(l1, "amount", -20); // counts 0
        use(l1, "amount", 999, "billstatus", "A"); // not audited
        // L1's audited uses net to 70 used and 40 held, matching its fields; the negative and the
        // saved uses add nothing.
        assertEquals("", checkCreditUseTotal(List.of(id(l1))));
        // L2 records 10 used but has no uses, so its number is reported together with the zero
        // sums.
        assertEquals("授信额度占用单L2的占用明细汇总占用额度为0，预占额度0，和授信额度单不一致，请检查", checkCreditUseTotal(List.of(id(l1), id(l2))));
    }

    @Test
    void guaranteeUsesFollowContractRows() {
        DynamicObject gc1 = save("gm_guaranteecontract", "number", "GC1", "name", "GC1");
        DynamicObject gc2 = save("gm_guaranteecontract", "number", "GC2", "name", "GC2");
        DynamicObject bill = lim("G1", "downshare", b1, c);
        bill.set("org", c);
        bill.set("startdate", date("2024-01-01"));
        bill.set("enddate", date("2025-01-01"));
        row(bill, "entry_gcontract", "gcontract", gc1, "gcomment", "first", "gamount", 600, "gratio", 60, "gexchrate", 1);
        row(bill, "entry_gcontract", "gcontract", gc2, "gamount", 400, "gratio", 40, "gexchrate", 1);
        save(bill);
        DynamicObject bare = save(lim("G2", "downshare", b1, g));
        // G2 has no contract rows, but an older guarantee use points at it.
        save("gm_guaranteeuse", "srcbillid", id(bare), "gamount", 5);
        // Rewrites the guarantee uses of both bills: one record per contract row of G1 and none
        // for G2.
        saveGuaranteeUse(new DynamicObject[]{bill, bare});
        // Each record carries the bill's total of 1000 as business amount; the row's amount, ratio
        // and rate; debtor org C, currency CNY and counterparty B1; and the bill's start and end
        // dates.
        String fields = "srcbillid,srcbilltype,srcbillno,gcontract,comment,bizamount,gamount,gratio,exchrate,debtorg,debtorgtext,"
                + "debtcurrency,cparty,debtstartdate,debtenddate";
        String tail = " " + id(c) + " C " + id(cny) + " B1 " + date("2024-01-01") + " " + date("2025-01-01");
        // gc2's row has no comment, hence the double space.
        assertEquals(Set.of(id(bill) + " cfm_creditlimit G1 " + id(gc1) + " first 1000 600 60 1" + tail,
                id(bill) + " cfm_creditlimit G1 " + id(gc2) + "  1000 400 40 1" + tail),
                QueryServiceHelper.query("gm_guaranteeuse", fields, null).stream()
                        .map(o -> Arrays.stream(fields.split(",")).map(k -> String.valueOf(o.get(k))).collect(Collectors.joining(" ")))
                        .collect(Collectors.toSet())); // the bill without contract rows lost its record
        // A comma list holding credit and pledge passes; one with neither, or an empty string,
        // does not.
        assertTrue(checkGuaType("credit,pledge"));
        assertFalse(checkGuaType("ensuamt,other"));
        assertFalse(checkGuaType(""));
        // The list form passes here because both lists hold mortgage; an empty first list has
        // nothing to share.
        assertTrue(checkGuaType(List.of("", "mortgage"), List.of("mortgage", "ensure")));
        assertFalse(checkGuaType(List.of("ensure"), List.of("pledge")));
        assertFalse(checkGuaType(List.of(), List.of("pledge")));
    }

    @Test
    void beanInputsPartialUseAndWording() {
        CreditLimitUseBean empty = new CreditLimitUseBean();
        empty.setBizAmt(BigDecimal.ZERO);
        // Missing fields come back comma-joined in the order org, currency, bizamt; a zero biz
        // amount counts as missing.
        assertEquals("org,currency,bizamt", checkBean(empty));
        assertEquals("", checkBean(bean()));
        CreditLimitUseBean part = bean(); // bizAmt 1000
        creditPartUse(part, bd("600.01"), bd("2"), cny);
        assertEquals("30", s(part.getCreditRatio())); // 600.01/2 = 300.005 -> 300.00 (half down); 300.00/1000*100
        // A zero exchange rate divides by zero and throws instead of returning.
        assertThrows(ArithmeticException.class, () -> creditPartUse(part, bd("1"), BigDecimal.ZERO, cny));
        // true reads as a hold, and both false and null read as a use.
        assertEquals("预占 占用 占用", getMsg(true) + " " + getMsg(false) + " " + getMsg(null));
    }

    @Test
    void entryTreeHelpers() {
        DynamicObject t3 = creditType("T3", false);
        DynamicObject l = obj("cfm_creditlimit", "number", "L");
        // Rows 12 and 13 are children of 11 and row 15 of 14; ids are set explicitly so that pid
        // can point at them.
        row(l, "entry_type", "id", 11, "t_credittype", t, "t_totalamt", 1000, "t_avaramt", 1000);
        row(l, "entry_type", "id", 12, "pid", 11, "t_credittype", t3, "t_useamt", 200);
        row(l, "entry_type", "id", 13, "pid", 11, "t_credittype", t3, "t_preamt", 100);
        row(l, "entry_type", "id", 14, "t_credittype", t2, "t_totalamt", 500, "t_avaramt", 500);
        row(l, "entry_type", "id", 15, "pid", 14, "t_credittype", t3, "t_useamt", 50);
        BillDataModel model = new BillDataModel(l);
        BillFormView view = new BillFormView();
        // T3, which appears only on child rows, is not returned.
        assertEquals(Set.of(id(t), id(t2)), getBaseIds(model, "entry_type", "t_credittype"));
        setCreditTypeParentAmt(model, view, Set.of(14L)); // children of 11 are outside: 500-50
        assertEquals("0/0/0 0/0/1000 200/0/0 0/100/0 50/0/450 50/0/0", amts(l));
        setCreditTypeParentAmt(model, view, Set.of(11L, 14L)); // 1000-200-100
        assertEquals("0/0/0 200/100/700 200/0/0 0/100/0 50/0/450 50/0/0", amts(l));
        assertEquals(List.of("t_avaramt#3", "t_avaramt#3"), view.getUpdated());
        DynamicObject tree = obj("cfm_creditlimit");
        // Non-zero totals at index 1 and 4 become parents. The zero rows after each parent get its
        // id as pid, and the leading zero row gets pid 0.
        for (int total : new int[]{0, 500, 0, 0, 300, 0}) {
            row(tree, "entry_type", "t_totalamt", total);
        }
        createTreePid(tree, "entry_type", "t_totalamt", "t_cfm_creditlimit_type");
        DynamicObjectCollection rows = tree.getDynamicObjectCollection("entry_type");
        long p1 = id(rows.get(1)), p2 = id(rows.get(4));
        // The parents receive distinct positive ids.
        assertTrue(p1 > 0 && p2 > 0 && p1 != p2);
        assertEquals(List.of(0L, p1, p1, p2), Stream.of(0, 2, 3, 5).map(i -> rows.get(i).getLong("pid")).collect(Collectors.toList()));
        DynamicObject flat = obj("cfm_creditlimit");
        row(flat, "entry_type", "t_totalamt", 0);
        // A lone zero row is removed, leaving the collection empty.
        createTreePid(flat, "entry_type", "t_totalamt", "t_cfm_creditlimit_type");
        assertTrue(flat.getDynamicObjectCollection("entry_type").isEmpty());
    }

    @Test
    void multiSelectHelpers() {
        DynamicObject l = obj("cfm_creditlimit");
        // r1 holds two orgs in one multi-select field; the X row carries pid 5.
        DynamicObject r1 = row(l, "entry_org", "o_org", new DynamicObject[]{g, c}, "o_avaramt", 300);
        DynamicObject r2 = row(l, "entry_org", "o_org", c, "o_avaramt", 120);
        row(l, "entry_org", "o_org", x, "o_avaramt", 80, "pid", 5);
        save(l);
        DynamicObjectCollection rows = l.getDynamicObjectCollection("entry_org"), both = r1.getDynamicObjectCollection("o_org");
        DynamicObjectCollection none = l.getDynamicObjectCollection("sourcebillids");
        assertEquals(Set.of(id(g), id(c)), getCollIds(both));
        assertEquals(Set.of(), getCollIds(null));
        assertEquals(Set.of("G", "C"), Set.of(getMultCollectName(both).split(",")));
        assertEquals("", getMultCollectName(none));
        // A 2100-character name is cut to 1997 characters plus "...", 2000 in all.
        assertEquals("n".repeat(1997) + "...", getMultCollectName(generateMultiPropValue(r1, "o_org", obj("bos_org", "name", "n".repeat(2100)))));
        assertEquals(Map.of(id(g), "G", id(c), "C"), getMultFromDyn(both));
        // Returns the first id or first name of the collection; an empty collection gives null.
        assertEquals(id(g) + " G null", getMultCollectIdOrName(both, true) + " " + getMultCollectIdOrName(both, false) + " "
                + getMultCollectIdOrName(none, true));
        assertEquals(Set.of(id(g), id(c), id(x)), getMultiPorpIds(rows, "o_org"));
        // Returns the first element itself, as assertSame shows.
        assertSame(g, getDynFormMultiple(r1, "o_org"));
        assertNull(getDynFormMultiple(l, "sourcebillids"));
        // Keyed by each org id as a string; C appears in r1 and r2 and ends up with r2's 120.
        assertEquals(Map.of("" + id(g), "300", "" + id(c), "120", "" + id(x), "80"), strs(getEntryAvaAmtMap(rows, "o_avaramt", "o_org")));
        // The X row, whose pid is 5, is left out; r1 and r2 are keyed by their row ids.
        assertEquals(Map.of(id(r1), "300", id(r2), "120"), strs(getParentAmtMap(rows, "o_avaramt")));
    }

    @Test
    void orgAndLookupHelpers() {
        DynamicObject l = obj("cfm_creditlimit");
        DynamicObject top = row(l, "entry_org", "o_org", g);
        DynamicObject sub = row(l, "entry_org", "o_org", new DynamicObject[]{c, g});
        DynamicObjectCollection gOnly = top.getDynamicObjectCollection("o_org");
        // true adds C as a child of G; false keeps only the listed org.
        assertEquals(Set.of(id(g), id(c)), getAllOrgIds(gOnly, true));
        assertEquals(Set.of(id(g)), getAllOrgIds(gOnly, false));
        // A row covers an org when its first org is that org or an ancestor of it.
        assertTrue(isParentOrg(top, id(c)));
        assertFalse(isParentOrg(sub, id(g))); // only the first org of the row counts
        assertTrue(isParentOrgColl(gOnly, id(c), "downshare"));
        assertFalse(isParentOrgColl(gOnly, id(c), "appointshare")); // listed exactly
        // Ancestor-or-same test: G over C yes, C over G no, X over X yes.
        assertEquals(List.of(true, false, true), List.of(isCheckParentOrg(id(g), id(c)), isCheckParentOrg(id(c), id(g)), isCheckParentOrg(id(x), id(x))));
        // Ids compare as strings: 3 is in the second set but not the first, so it is returned.
        assertEquals(3L, checkExist(Set.of("1", "2"), Set.of(1L, 3L)));
        assertNull(checkExist(Set.of(1L, 3L), Set.of(1L, 3L)));
        // An empty first set yields null rather than the missing 1.
        assertNull(checkExist(Set.of(), Set.of(1L)));
        assertEquals("T", getCreditTypeById(id(t)).getString("number"));
        assertNull(getCreditTypeById(999L));
        // Returns the currency's precision, or 0 when there is no currency.
        assertEquals(List.of(2, 0), List.of(getAmtPrecision(cny), getAmtPrecision(null)));
    }

    /** Limit under a framework: head 880 (used 100, held 20), org row G 700, type row T 600, combination (C,T) 500. */
    private DynamicObject cappedLimit() {
        // Framework caps (head 700, org row G 550, type T 500) sit over the limit's own rows.
        DynamicObject fw = limit("creditm_limit_framework", "F", "downshare", g, t, cny, b1, 700);
        row(fw, "entry_org", "o_org", g, "o_totalamt", 550);
        row(fw, "entry_type", "t_credittype", t, "t_totalamt", 500);
        save(fw);
        DynamicObject l = limit("cfm_creditlimit", "L", "downshare", g, t, cny, b1, 1000);
        l.set("framework", fw);
        l.set("avaramt", bd("880"));
        l.set("useamt", bd("100"));
        l.set("preuseamt", bd("20"));
        row(l, "entry_org", "o_org", g, "o_avaramt", 700);
        row(l, "entry_type", "t_credittype", t, "t_avaramt", 600);
        row(l, "entry_mult", "m_org", c, "m_credittype", t, "m_avaramt", 500);
        save(l);
        // Four uses follow: bill 7 LOAN 20 audited, contract 5 30 audited (the bean's source), a
        // saved 99, and 40 on org G. Only the first two count as held by the bean.
        use(l, "sourcebillid", 7L, "sourcetype", LOAN, "realamt", 20);
        use(l, "sourcebillid", 5L, "sourcetype", CONTRACT, "realamt", 30);
        use(l, "sourcebillid", 7L, "sourcetype", LOAN, "realamt", 99, "billstatus", "A");
        use(l, "sourcebillid", 7L, "sourcetype", LOAN, "realamt", 40, "org", g);
        return l;
    }

    private String avar(DynamicObject l, Map<String, BigDecimal> held) {
        // Asks for org C and type T on l, with the given held map.
        return s(getCreditLimitAvarAmt(l, id(t), id(c), held));
    }

    private static String fillRow(DynamicObject l, CreditLimitUseBean bean) {
        // Passes exchange rate 2 and use amount 50.0025 for the bean; only the first filled row is
        // read.
        Map<String, Object> m = autoFillCreditLimitType(l, bean, bd("2"), bd("50.0025")).get(0);
        return m.get("et_credittype") + "," + m.get("et_ctrltype") + "," + s(m.get("et_avaamt")) + "," + s(m.get("amount")) + ","
                + (m.get("creditratio") == null ? null : s(m.get("creditratio"))) + "," + s(m.get("exchangerate")) + ","
                + ((BigDecimal) m.get("et_useamt")).toPlainString();
    }

    private DynamicObject lim(String number, String share, DynamicObject bank, DynamicObject entryOrg) {
        // Head org G, type T, CNY and total 1000, plus one org row for entryOrg with 1000 total
        // and available.
        DynamicObject l = limit("cfm_creditlimit", number, share, g, t, cny, bank, 1000);
        row(l, "entry_org", "o_org", entryOrg, "o_totalamt", 1000, "o_avaramt", 1000);
        return l;
    }

    /** An audited use of org C, type T on the limit; the pairs override. */
    private DynamicObject use(DynamicObject limit, Object... fv) {
        DynamicObject u = obj("cfm_credituse", "creditlimit", limit, "org", c, "credittype", t, "billstatus", "C");
        // Pairs are set after the defaults, so later ones win; an odd count throws at fv[i + 1].
        for (int i = 0; i < fv.length; i += 2) {
            u.set((String) fv[i], fv[i + 1]);
        }
        return save(u);
    }

    private DynamicObject rec(DynamicObject limit, long bill, long entry, String day, Object... fv) {
        // createtime and modifytime share the given day, so newest-by-time lookups order by it;
        // extra pairs come last and can override both.
        return use(limit, Stream.concat(Stream.of("sourcetype", LOAN, "sourcebillid", bill, "sourcebillentryid", entry,
                "createtime", date(day), "modifytime", date(day)), Arrays.stream(fv)).toArray());
    }

    private CreditLimitUseBean bean() {
        CreditLimitUseBean b = new CreditLimitUseBean();
        b.setOrgId(id(c));
        b.setCurrencyId(id(cny));
        b.setCreditTypeId(id(t));
        b.setFinOrgId(id(b1));
        // Current bill 7 of LOAN, sourced from contract 5, matching the uses cappedLimit records.
        b.setPkId(7L);
        b.setEntityName(LOAN);
        b.setSourceBillId(5L);
        b.setSourceType(CONTRACT);
        b.setBizAmt(bd("1000"));
        b.setCreditRatio(bd("60"));
        return b;
    }

    private static ReturnCreditLimitInfo info(Long returnId, Long bizId) {
        ReturnCreditLimitInfo i = new ReturnCreditLimitInfo();
        i.setReturnBillId(returnId);
        i.setBizBillId(bizId);
        return i;
    }

    /** used/held/available of the head, then of every org, type and combination row. */
    private static String amts(DynamicObject l) {
        StringBuilder sb = new StringBuilder(s(l.get("useamt")) + "/" + s(l.get("preuseamt")) + "/" + s(l.get("avaramt")));
        for (String p : new String[]{"o_", "t_", "m_"}) {
            String entry = p.equals("o_") ? "entry_org" : p.equals("t_") ? "entry_type" : "entry_mult";
            for (DynamicObject r : l.getDynamicObjectCollection(entry)) {
                sb.append(' ').append(s(r.get(p + "useamt"))).append('/').append(s(r.get(p + "preamt"))).append('/').append(s(r.get(p + "avaramt")));
            }
        }
        return sb.toString();
    }

    private static Set<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(o -> id(o)).collect(Collectors.toSet());
    }

    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    private static String err(Executable call) {
        // Fails the test unless the call throws KDBizException, then returns its message.
        return assertThrows(KDBizException.class, call).getMessage();
    }

    @SuppressWarnings("unchecked")
    private static String s(Object v) {
        // Pairs print as left/right, each part stripped the same way.
        if (v instanceof Pair) {
            return s(((Pair<Object, Object>) v).getLeft()) + "/" + s(((Pair<Object, Object>) v).getRight());
        }
        // Trailing zeros are stripped, so 1000.00 prints as 1000; any other type throws
        // ClassCastException.
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    private static <K> Map<K, String> strs(Map<K, ?> map) {
        // Keeps the keys and passes each value through s().
        Map<K, String> out = new HashMap<>();
        map.forEach((k, v) -> out.put(k, s(v)));
        return out;
    }
}
