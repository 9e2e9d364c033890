/*
 * Checks that rerunning a framework's not-allocated amounts counts only the frameworks of its
 * merge chain, counts each merge once, and reports the first row that would go negative. Each test
 * starts from seed(). Child bills are saved under frameworks through the "framework" field.
 * rerunNotallocationAmount is then run on the head framework; it returns an empty string on
 * success and writes notallocationamt on the head and on each org, type and combination row.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.CreditFrameworkHelperTest.*;
import static kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper.*;
import static kd.tmc.creditm.common.resources.CreditmComResourceEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.StoreTest;

class CreditFrameworkRerunHelperTest extends StoreTest {

    @BeforeEach
    void data() {
        seed();
    }

    /** A saved framework, as bill() makes it. */
    static DynamicObject frame(Object... more) {
        // Passes the field/value pairs on to bill(FW, ...) and saves the result, so callers get a
        // stored framework that other bills can point at.
        return save(bill(FW, more));
    }

    @Test
    void rerunFromAuditedBillsOfTheMergeChain() {
        var p0 = frame();
        // p is merged from p0 and n from p, so the chain n → p → p0 is three frameworks deep.
        var p = frame("ismergenew", true, "sourcebillids", p0);
        var n = obj(FW, "orgsharetype", "downshare", "totalamt", 1000, "ismergenew", true, "sourcebillids", p);
        row(n, "entry_org", "o_org", g, "o_totalamt", 600, "o_singleamt", 100);
        row(n, "entry_org", "o_org", d, "o_totalamt", 150);
        row(n, "entry_type", "t_credittype", t1, "t_totalamt", 450);
        row(n, "entry_type", "t_credittype", t2, "t_totalamt", 100, "t_singleamt", 20);
        row(n, "entry_mult", "m_org", c, "m_credittype", t1, "m_totalamt", 400);
        row(n, "entry_mult", "m_org", d, "m_credittype", arr(t1, t2), "m_totalamt", 300);
        save(n);
        // This 300 hangs under p, but the merged bill below takes it as its source, so only that
        // merged 400 is counted.
        var a = frame("framework", p, "org", c, "totalamt", 300);
        frame("framework", n, "org", c, "totalamt", 400, "ismergenew", true, "sourcebillids", a); // replaces A
        // Status A keeps this 200 out of every expected sum below.
        frame("framework", p, "org", c, "totalamt", 200, "status", "A");
        frame("framework", p0, "org", d, "credittype", t2, "totalamt", 100);
        frame("org", d, "totalamt", 100); // under no framework of the chain
        // Starting from n with p as a source, the lookup walks on to p0 and adds every id of the
        // chain to the set.
        assertEquals(Set.of(id(n), id(p), id(p0)), getMergeSrcbillIds(new HashSet<>(Set.of(id(n))), Set.of(id(p))));
        // An id with no stored bill adds nothing, which leaves only the starting id.
        assertEquals(Set.of(id(n)), getMergeSrcbillIds(new HashSet<>(Set.of(id(n))), Set.of(-1L))); // unknown source

        n = load(n);
        assertEquals("", rerunNotallocationAmount(n));
        assertEquals("500", s(n.getBigDecimal("notallocationamt"))); // counted 400 (C, T1) + 100 (D, T2): 1000 - 500
        // G covers C and D: 600 + 100 - 400 - 100 = 200; D: 150 - 100 = 50
        assertEquals(List.of("200", "50"), amts(n, "entry_org", "o_notallocationamt"));
        // T1: 450 - 400 = 50; T2: 100 + 20 - 100 = 20
        assertEquals(List.of("50", "20"), amts(n, "entry_type", "t_notallocationamt"));
        // C/T1: 400 - 400 = 0; D/T1,T2: 300 - 100 = 200
        assertEquals(List.of("0", "200"), amts(n, "entry_mult", "m_notallocationamt"));
    }

    @Test
    void frameworkMergedFromTwoSourcesCountsOnce() {
        var n = obj(FW, "orgsharetype", "appointshare", "totalamt", 1000);
        row(n, "entry_org", "o_org", c, "o_totalamt", 1000);
        save(n);
        var a = frame("framework", n, "org", c, "totalamt", 300);
        var b = frame("framework", n, "org", c, "totalamt", 300);
        // a and b are both sources of this 400, so their 300 each are not added again: 1000 - 400
        // = 600.
        frame("framework", n, "org", c, "totalamt", 400, "ismergenew", true, "sourcebillids", arr(a, b));
        assertEquals("", rerunNotallocationAmount(n));
        assertEquals("600", s(n.getBigDecimal("notallocationamt"))); // 1000 - 400
        assertEquals(List.of("600"), amts(n, "entry_org", "o_notallocationamt"));
    }

    @Test
    void rerunReportsTheFirstRowThatWouldGoNegative() {
        var n = obj(FW, "orgsharetype", "appointshare", "totalamt", 1000);
        row(n, "entry_org", "o_org", g, "o_totalamt", 10); // appointed: G does not cover C
        var o = row(n, "entry_org", "o_org", c, "o_totalamt", 300, "o_singleamt", 50);
        var t = row(n, "entry_type", "t_credittype", t1, "t_totalamt", 390);
        row(n, "entry_mult", "m_org", c, "m_credittype", t1, "m_totalamt", 380);
        save(n);
        // One 400 bill is enough to overdraw the org, type and combination rows, so each check
        // below fails in turn.
        frame("framework", n, "org", c, "totalamt", 400);
        // org row 2: 300 + 50 - 400 < 0, all charged to it: 400
        assertEquals(CreditFrameworkRerunHelper_0.loadKDString(2, "400"), rerunNotallocationAmount(n));
        // With the org row raised to 400 the type row fails next, at 390 - 400, and is reported
        // with its 1-based index 1.
        o.set("o_totalamt", bd("400"));
        assertEquals(CreditFrameworkRerunHelper_1.loadKDString(1, "400"), rerunNotallocationAmount(n));
        // Raising the type row leaves the combination row as the first negative one: 380 - 400.
        t.set("t_totalamt", bd("400"));
        assertEquals(CreditFrameworkRerunHelper_2.loadKDString(1, "400"), rerunNotallocationAmount(n));
    }
}
