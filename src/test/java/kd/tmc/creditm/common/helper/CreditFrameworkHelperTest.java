/*
 * Exercises CreditFrameworkHelper on frameworks and limits saved for each test over a small org
 * tree: G above C above D, and X under G, with one currency, one bank and two credit types. The
 * tests cover how much of a framework an org and type may still draw, and row availability. They
 * also cover writing allocations back under a mutex and a changed-header check, the filters that
 * choose frameworks and types, merge chains, org and type scope, and summed credit uses. bill
 * gives a default audited down-share bill that each test overrides by appending field/value pairs.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.CreditFrameworkHelper.*;
import static kd.tmc.creditm.common.resources.CreditmComResourceEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.*;
import kd.bos.dataentity.entity.*;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.StoreTest;
import kd.tmc.fbp.common.helper.*;

class CreditFrameworkHelperTest extends StoreTest {

    /**
     * Entity names of the framework, credit limit, credit type and credit use.
     */
    static final String FW = "creditm_limit_framework", CL = "cfm_creditlimit", CT = "cfm_credittype", CU = "cfm_credituse";
    /**
     * Set afresh by seed before every test, after the store is reset, so ids differ between tests.
     */
    static DynamicObject g, c, d, x, cny, bank, t1, t2;

    @BeforeEach
    void data() {
        // JUnit runs StoreTest's reset before this method, so seed always writes into an empty
        // store.
        seed();
    }

    /** Orgs G > C > D and G > X, CNY, bank B, types T1, T2; the other framework tests use it too. */
    static void seed() {
        g = org("G", null);
        c = org("C", g);
        d = org("D", c);
        x = org("X", g);
        cny = currency("CNY", 2);
        bank = finOrg("B", null);
        t1 = creditType("T1", false);
        t2 = creditType("T2", false);
    }

    /** An audited down-share bill of G for T1 in CNY at B, total 1000; later pairs override. */
    static DynamicObject bill(String entity, Object... more) {
        // Defaults: audited, downshare, org G, type T1, CNY, bank B, total 1000. isframework is
        // true only for the framework entity.
        List<Object> all = new ArrayList<>(List.of("status", "C", "orgsharetype", "downshare", "org", g, "credittype", t1,
                "currency", cny, "bank", bank, "banktype", "finorg", "totalamt", 1000, "isframework", FW.equals(entity)));
        // Appended after the defaults, so a repeated field takes the later value when setAll
        // applies the pairs in order.
        all.addAll(Arrays.asList(more));
        return obj(entity, all.toArray());
    }

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * Packs several objects into the array setAll expects for a multi-select field that lists more
     * than one entry.
     */
    static DynamicObject[] arr(DynamicObject... objs) {
        return objs;
    }

    /**
     * Strips trailing zeros so amounts compare as text: 450.00 gives "450".
     */
    static String s(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    static void eq(String expected, BigDecimal actual) {
        assertEquals(expected, s(actual));
    }

    /**
     * One text per row, in row order, so tests can check several rows in one assertion.
     */
    static List<String> amts(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> s(r.getBigDecimal(field))).collect(Collectors.toList());
    }

    static DynamicObject load(DynamicObject bill) {
        // Reads the bill back by key, so assertions see stored values rather than the in-memory
        // object.
        return TmcDataServiceHelper.loadSingle(bill.getPkValue(), FW);
    }

    static Set<String> numbers(String entity, QFilter filter) { // of the stored bills the filter selects
        return QueryServiceHelper.query(entity, "number", new QFilter[]{filter}).stream().map(o -> o.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void limitIdsThroughAllLevels() {
        // F1 is the top, F2 sits under it, and L3 and L4 sit under F2. The expected set holds only
        // F2 and L4: the replaced L3 and the unaudited limit under F1 drop out.
        var f1 = save(bill(FW));
        var f2 = save(bill(FW, "framework", f1));
        var l3 = save(bill(CL, "framework", f2));
        var l4 = save(bill(CL, "framework", f2, "sourcebillids", l3)); // replaces L3
        save(bill(CL, "framework", f1, "status", "A")); // not audited
        assertEquals(Set.of(id(f2), id(l4)), getCreditLimitIds(id(f1)));
        // without look-up only the first level
        assertEquals(Set.of(id(f2)), getFrameWorkUse(Set.of(id(f1)), new HashSet<>(), false));
    }

    @Test
    void orgTypeAmountWithAmountCheck() {
        var t3 = creditType("T3", false);
        // Appointed share with amount check: each matching row's not-allocated amount bounds the
        // result together with the header's.
        var f = bill(FW, "orgsharetype", "appointshare", "isamountcheck", true, "notallocationamt", 700);
        row(f, "entry_org", "o_org", arr(c, d), "o_notallocationamt", 800);
        row(f, "entry_type", "t_credittype", arr(t1, t2), "t_notallocationamt", 500);
        row(f, "entry_mult", "m_org", c, "m_credittype", t1, "m_notallocationamt", 450);
        // Saved and read back, so the helper works on stored rows.
        f = load(save(f));
        eq("450", getOrgTypeAmount(f, id(c), id(t1))); // min(700, 800, 500, 450)
        eq("500", getOrgTypeAmount(f, id(d), id(t1))); // no combination row: min(700, 800, 500)
        eq("700", getOrgTypeAmount(f, id(d), id(t3))); // no type row: min(notallocationamt 700, 800)
        eq("0", getOrgTypeAmount(f, id(x), id(t1))); // X in no org row
    }

    @Test
    void orgTypeAmountWithoutAmountCheckDeductsHeldLimits() {
        var f = bill(FW, "notallocationamt", 100);
        row(f, "entry_org", "o_org", g, "o_totalamt", 1000, "o_notallocationamt", 900);
        row(f, "entry_org", "o_org", arr(c, d), "o_notallocationamt", 50); // several orgs: skipped
        row(f, "entry_type", "t_credittype", arr(t1, t2), "t_notallocationamt", 50); // several types: skipped
        row(f, "entry_type", "t_credittype", t1, "t_notallocationamt", 480);
        save(f);
        // Limits under the framework hold part of it. The expected 450 counts only C's audited,
        // unreplaced limits, not the unaudited 999 or D's 999.
        save(bill(CL, "framework", f, "org", c, "totalamt", 300));
        var l2 = save(bill(CL, "framework", f, "org", c, "totalamt", 200));
        save(bill(CL, "framework", f, "org", c, "totalamt", 250, "sourcebillids", l2)); // replaces L2
        save(bill(CL, "framework", f, "org", c, "totalamt", 999, "status", "A"));
        save(bill(CL, "framework", f, "org", d, "totalamt", 999));
        // C holds 300 + 250 = 550: row G 1000 - 550 = 450; min(totalamt 1000, 450, 480) = 450
        eq("450", getOrgTypeAmount(load(f), id(c), id(t1)));
    }

    @Test
    void limitMergedFromTwoSourcesIsHeldOnce() {
        var f = bill(FW);
        row(f, "entry_org", "o_org", g, "o_totalamt", 1000);
        save(f);
        var l1 = save(bill(CL, "framework", f, "org", c, "totalamt", 200));
        var l2 = save(bill(CL, "framework", f, "org", c, "totalamt", 200));
        // Counting both sources as well would give 1000 - 650 = 350.
        save(bill(CL, "framework", f, "org", c, "totalamt", 250, "sourcebillids", arr(l1, l2)));
        eq("750", getOrgTypeAmount(load(f), id(c), id(t1))); // 1000 - 250
    }

    @Test
    void entryAmountsForBusinessUse() {
        var f = bill(FW);
        DynamicObjectCollection types = f.getDynamicObjectCollection("entry_type"), mults = f.getDynamicObjectCollection("entry_mult");
        row(f, "entry_org", "o_org", g, "o_avaramt", 300, "o_notallocationamt", 1);
        row(f, "entry_org", "o_org", arr(x, c), "o_avaramt", 250);
        row(f, "entry_type", "t_credittype", t1, "t_avaramt", 200, "t_notallocationamt", 1);
        row(f, "entry_type", "t_credittype", arr(t1, t2), "t_avaramt", 100); // several types: skipped
        row(f, "entry_mult", "m_org", c, "m_credittype", t1, "m_avaramt", 150, "m_notallocationamt", 1);
        // D is below G but not listed in the X, C row, so only G's 300 applies.
        eq("300", getOrgEntryAvaAmount(f, id(d), false, true)); // D below G
        eq("250", getOrgEntryAvaAmount(f, id(c), false, true)); // min(300, 250)
        eq("200", getTypeEntryAvaAmount(types, id(t1), false, true));
        assertNull(getTypeEntryAvaAmount(types, id(t2), false, true));
        assertNull(getTypeEntryAvaAmount(bill(FW).getDynamicObjectCollection("entry_type"), id(t1), false, true));
        eq("150", getMultAvaAmount(mults, id(c), id(t1), true, true));
        // With true as third argument, an org matched by no combination row gets 0; with false, as
        // next, it gets null.
        eq("0", getMultAvaAmount(mults, id(d), id(t1), true, true));
        assertNull(getMultAvaAmount(mults, id(d), id(t1), false, true));
    }

    @Test
    void writeBackLowersHeaderAndMatchingRows() {
        // Down share: the rows for G (above C), for T1 and for C with T1 take the amount, while
        // the X, T2 and C/T2 rows keep theirs.
        var f = bill(FW, "notallocationamt", 500);
        row(f, "entry_org", "o_org", g, "o_notallocationamt", 300);
        row(f, "entry_org", "o_org", x, "o_notallocationamt", 200);
        row(f, "entry_type", "t_credittype", t1, "t_notallocationamt", 100);
        row(f, "entry_type", "t_credittype", t2, "t_notallocationamt", 400);
        row(f, "entry_mult", "m_org", c, "m_credittype", t1, "m_notallocationamt", 250);
        row(f, "entry_mult", "m_org", c, "m_credittype", t2, "m_notallocationamt", 250);
        save(f);
        var a = bill(FW, "orgsharetype", "appointshare", "notallocationamt", 500);
        row(a, "entry_org", "o_org", g, "o_notallocationamt", 300);
        row(a, "entry_org", "o_org", arr(c, d), "o_notallocationamt", 300);
        save(a);
        // Writes 150 into the down-share framework and 50 into the appointed one, each for org C
        // and type T1.
        creditWriteBackFrame(id(f), id(c), id(t1), bd("150"));
        creditWriteBackFrame(id(a), id(c), id(t1), bd("50"));
        f = load(f);
        eq("350", f.getBigDecimal("notallocationamt")); // 500 - 150
        assertEquals(List.of("150", "200"), amts(f, "entry_org", "o_notallocationamt")); // G above C: 300 - 150
        assertEquals(List.of("0", "400"), amts(f, "entry_type", "t_notallocationamt")); // 100 - 150 floored at 0
        assertEquals(List.of("100", "250"), amts(f, "entry_mult", "m_notallocationamt")); // C/T1: 250 - 150
        // In the appointed framework G's row is untouched, although G is above C.
        a = load(a);
        eq("450", a.getBigDecimal("notallocationamt"));
        assertEquals(List.of("300", "250"), amts(a, "entry_org", "o_notallocationamt")); // appointed: only the row listing C
    }

    static boolean lock(DynamicObject f) {
        // Requests the same mutex the write-back takes: the framework id under the FW entity with
        // operation updateFrame. true means the lock was granted.
        return MutexServiceHelper.request(String.valueOf(id(f)), FW, "updateFrame");
    }

    static void unlock(DynamicObject f) {
        MutexServiceHelper.release(String.valueOf(id(f)), FW, "updateFrame");
    }

    @Test
    void writeBackRefusedWhileFrameworkLocked() {
        var f = save(bill(FW, "number", "F", "notallocationamt", 500));
        assertTrue(lock(f));
        try {
            // While the test holds the lock, the write-back fails with the message naming the
            // framework's number, F.
            var e = assertThrows(KDBizException.class, () -> creditWriteBackFrame(id(f), id(c), id(t1), bd("100")));
            assertEquals(CreditFrameworkHelper_0.loadKDString("F"), e.getMessage());
            assertFalse(lock(f)); // the other holder keeps the lock
            creditWriteBackFrame(id(f), id(c), id(t1), BigDecimal.ZERO); // nothing to write: no lock needed
        } finally {
            unlock(f);
        }
        // The refused write-back left the header at 500.
        eq("500", load(f).getBigDecimal("notallocationamt"));
    }

    /** Another session lowering the stored header amounts by 1, once; H2 refuses its auto-commit inside a trigger. */
    public static class OtherSession implements Trigger {
        /**
         * Static, so the test resets it before creating the trigger; it limits the trigger to
         * acting on its first firing.
         */
        static boolean done;

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            if (!done) {
                done = true;
                conn.setAutoCommit(false);
                try (Statement st = conn.createStatement()) {
                    // Lowers every header row's not-allocated amount by 1 on the same connection,
                    // before the helper's own update runs.
                    st.executeUpdate("update t_cfm_creditlimit_e set fnotallocationamt = fnotallocationamt - 1");
                }
            }
        }
    }

    @Test
    void writeBackRefusedWhenHeaderChangedMeanwhile() {
        var f = bill(FW, "notallocationamt", 500);
        row(f, "entry_type", "t_credittype", t1, "t_notallocationamt", 100);
        save(f);
        OtherSession.done = false;
        // The trigger fires before each update statement on the header table, so the header
        // changes between the helper's read and its update. The test expects
        // CreditFrameworkHelper_2 and none of the helper's own change.
        DB.execute("create trigger other_session before update on t_cfm_creditlimit_e for each statement call \""
                + OtherSession.class.getName() + "\"");
        try {
            var e = assertThrows(KDBizException.class, () -> creditWriteBackFrame(id(f), id(c), id(t1), bd("100")));
            assertEquals(CreditFrameworkHelper_2.loadKDString(), e.getMessage());
        } finally {
            // Restores auto-commit, which the trigger turned off.
            DB.execute("set autocommit true");
        }
        var r = load(f);
        eq("499", r.getBigDecimal("notallocationamt")); // only the other session's 500 - 1
        assertEquals(List.of("100"), amts(r, "entry_type", "t_notallocationamt"));
        // The lock is free again after the refusal, so a new request succeeds.
        assertTrue(lock(f)); // released
        unlock(f);
    }

    /** A framework with one org row. */
    DynamicObject frame(String number, DynamicObject rowOrg, Object... more) {
        // bill sets no number, so it is set here; the single org row lists rowOrg.
        var f = bill(FW, more);
        f.set("number", number);
        row(f, "entry_org", "o_org", rowOrg);
        return f;
    }

    @Test
    void frameworksAnOrgMayUse() {
        var b2 = finOrg("B2", null);
        // Appointed to C itself, with no type rows, so the type does not restrict it.
        save(frame("A-C", c, "orgsharetype", "appointshare")); // C listed, no type rows
        save(frame("A-D", d, "orgsharetype", "appointshare"));
        var f = frame("D-G", g, "ismultcontrol", true); // C below G, a type row and a combination row for C and T1
        row(f, "entry_type", "t_credittype", t1);
        row(f, "entry_mult", "m_org", arr(d, c), "m_credittype", t1);
        save(f);
        save(frame("D-X", x)); // C not below X
        f = frame("T2", g);
        row(f, "entry_type", "t_credittype", t2);
        save(f);
        f = frame("M-no", g, "ismultcontrol", true);
        row(f, "entry_mult", "m_org", c, "m_credittype", t2);
        save(f);
        save(frame("USD", g, "currency", currency("USD", 2)));
        save(frame("closed", g, "isclose", true));
        save(frame("saved", g, "status", "A"));
        save(frame("B2", g, "bank", b2));
        save(frame("B2-ignore", g, "bank", b2, "isignorebank", true));
        var l = bill(CL, "number", "limit");
        row(l, "entry_org", "o_org", g);
        save(l);
        // A-D lists only D, and D-X lacks C. T2 has a type row without T1, and M-no pairs C only
        // with T2. USD, closed, saved and B2 differ in currency, state, status or bank. B2-ignore
        // passes because it ignores the bank, and the limit is not a framework.
        assertEquals(Set.of("A-C", "D-G", "B2-ignore"), numbers(FW, getFrameLimitFilter(id(c), bank, "finorg", t1, id(cny), bd("100"))));
    }

    @Test
    void creditTypesAFrameworkAllows() {
        // T3 is created here, so the no-rows case below includes it; TC is comprehensive, TA
        // unaudited and TD disabled.
        var t3 = creditType("T3", false);
        creditType("TC", true);
        save(CT, "number", "TA", "iscomprehensive", false, "status", "A", "enable", "1");
        save(CT, "number", "TD", "iscomprehensive", false, "status", "C", "enable", "0");
        var m = bill(FW, "ismultcontrol", true);
        row(m, "entry_mult", "m_org", c, "m_credittype", t1);
        row(m, "entry_mult", "m_org", d, "m_credittype", t2);
        // The row pairing D and C with T3 counts for C, while T2 is paired with D only.
        row(m, "entry_mult", "m_org", arr(d, c), "m_credittype", t3);
        assertEquals(Set.of("T1", "T3"), numbers(CT, getFrameTypeFilter(m, c))); // types paired with C
        assertEquals(Set.of(), numbers(CT, getFrameTypeFilter(m, x)));
        var t = bill(FW);
        row(t, "entry_type", "t_credittype", arr(t1, t2));
        assertEquals(Set.of("T1", "T2"), numbers(CT, getFrameTypeFilter(t, c)));
        // no type rows: every audited, enabled, non-comprehensive type
        assertEquals(Set.of("T1", "T2", "T3"), numbers(CT, getFrameTypeFilter(bill(FW), c)));
    }

    @Test
    void mergeChainLeadsToTarget() {
        // FB is built from FA and FC from FB; FA and FB are marked as merge sources.
        var fa = save(bill(FW, "number", "FA", "ismergesrc", true));
        var fb = save(bill(FW, "number", "FB", "ismergesrc", true, "sourcebillids", fa));
        var fc = save(bill(FW, "number", "FC", "totalamt", 3000, "sourcebillids", fb));
        var real = getRealCreditLimitFrame(load(fa));
        assertEquals(id(fc), id(real));
        eq("3000", real.getBigDecimal("totalamt")); // whole bill loaded
        // A bill that is not a merge source comes back as the same instance.
        assertSame(fc, getRealCreditLimitFrame(fc));
        var fd = save(bill(FW, "number", "FD", "ismergesrc", true));
        // No bill names FD as its source, so it has no target and the lookup throws with its
        // number.
        var e = assertThrows(KDBizException.class, () -> getMergeTargetCredit(fd));
        assertEquals(CreditFrameworkHelper_1.loadKDString("FD"), e.getMessage());
    }

    @Test
    void previousValidAmount() {
        var f = save(bill(FW));
        var old = save(bill(CL, "totalamt", 800, "framework", f));
        var free = save(bill(CL, "totalamt", 700));
        // Only a change apply carries over the old limit's total; an add apply gives 0.
        eq("800", getSrcCreditLimitAmount(obj("creditm_apply", "applytype", "change", "creditlimit", old)));
        eq("0", getSrcCreditLimitAmount(obj("creditm_apply", "applytype", "add", "creditlimit", old)));
        // A merged new limit takes its source's total when that source belongs to a framework.
        eq("800", getSrcCreditLimitAmount(bill(CL, "ismergenew", true, "sourcebillids", old)));
        eq("0", getSrcCreditLimitAmount(bill(CL, "ismergenew", true, "sourcebillids", free))); // source outside a framework
        eq("0", getSrcCreditLimitAmount(bill(CL, "sourcebillids", old))); // not a merged new bill
    }

    @Test
    void orgAndTypeScope() {
        var a = bill(FW, "orgsharetype", "appointshare");
        row(a, "entry_org", "o_org", arr(c, x));
        // A row with no org adds nothing.
        row(a, "entry_org"); // no org: skipped
        assertEquals(Set.of(id(c), id(x)), getEntryOrgIds(a));
        var down = bill(FW);
        row(down, "entry_org", "o_org", c);
        row(down, "entry_org", "o_org", x);
        // In down share each listed org brings the orgs below it, and getAllSubOrgs also includes
        // the starting org.
        assertEquals(Set.of(id(c), id(d), id(x)), getEntryOrgIds(down)); // C with D below it
        assertEquals(Set.of(id(g), id(c), id(d), id(x)), new HashSet<>(getAllSubOrgs(List.of(id(g)))));
        row(a, "entry_type", "t_credittype", arr(t1, t2));
        row(a, "entry_type", "t_credittype", t2);
        // T2, listed twice, appears once; a bill without type rows gives null, not an empty set.
        assertEquals(Set.of(id(t1), id(t2)), getEntryTypeIds(a));
        assertNull(getEntryTypeIds(down));
    }

    static Map<Object, String> flat(Map<?, Pair<BigDecimal, BigDecimal>> map) {
        Map<Object, String> res = new HashMap<>();
        // Each pair is shown as used/held, for example 170/17.
        map.forEach((k, v) -> res.put(k, s(v.getLeft()) + "/" + s(v.getRight())));
        return res;
    }

    static DataSet uses() {
        // All stored uses, with no filter.
        return QueryServiceHelper.queryDataSet("uses", CU, "org,credittype,amount,preamount", null, null);
    }

    @Test
    void usedAndHeldSums() {
        save(CU, "org", c, "credittype", t1, "amount", 100, "preamount", 10);
        save(CU, "org", c, "credittype", t2, "amount", 50, "preamount", 5);
        save(CU, "org", d, "credittype", t1, "amount", 30, "preamount", 0);
        save(CU, "org", c, "credittype", t1, "amount", 20, "preamount", 2);
        // C sums 100 + 50 + 20 = 170 used and 10 + 5 + 2 = 17 held; D has 30 and 0.
        assertEquals(Map.of(id(c), "170/17", id(d), "30/0"), flat(getEntryAmtMap(uses(), "org")));
        // Combination keys are the org id, then #, then the type id, so C's T1 uses sum to 120/12
        // apart from its T2 use.
        assertEquals(Map.of(id(c) + "#" + id(t1), "120/12", id(c) + "#" + id(t2), "50/5", id(d) + "#" + id(t1), "30/0"),
                flat(getEntryMultAmtMap(uses())));
        var f = save(bill(FW));
        var l = save(bill(CL, "number", "L", "org", c, "credittype", t2, "framework", f));
        List<String> rows = new ArrayList<>();
        // Each row gives the limit's number, its header org and type as horg and htype,
        // isframework as text, and its framework's id.
        for (Row r : getCreditLimitOrgtypeDs(Set.of(id(l)))) {
            rows.add(r.getString("number") + "," + r.getLong("horg") + "," + r.getLong("htype") + "," + r.getString("isframework") + "," + r.getLong("framework"));
        }
        assertEquals(List.of("L," + id(c) + "," + id(t2) + ",false," + id(f)), rows); // not the framework
    }
}
