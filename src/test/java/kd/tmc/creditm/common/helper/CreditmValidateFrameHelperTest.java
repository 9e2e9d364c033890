package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.CreditFrameworkHelperTest.*;
import static kd.tmc.creditm.common.helper.CreditmValidateFrameHelper.checkLimitFrame;
import static kd.tmc.creditm.common.resources.CreditmComResourceEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.StoreTest;

class CreditmValidateFrameHelperTest extends StoreTest {

    DynamicObject usd, frame;

    /** An appointed fixed framework F of C and D for T1 from 2024-01-01, 500 unallocated. */
    @BeforeEach
    void data() {
        seed();
        usd = currency("USD", 2);
        var f = bill(FW, "number", "F", "orgsharetype", "appointshare", "isamountcheck", true, "notallocationamt", 500,
                "creditprop", "fix", "startdate", date("2024-01-01"), "enddate", date("2024-12-31"));
        row(f, "entry_org", "o_org", arr(c, d), "o_notallocationamt", 500);
        row(f, "entry_type", "t_credittype", t1, "t_notallocationamt", 500);
        frame = load(save(f));
    }

    @Test
    void changeApplicationWithinTheFrameworkPasses() {
        var old = save(bill(CL, "framework", frame, "org", c, "totalamt", 200));
        var apply = bill("creditm_apply", "applytype", "change", "creditlimit", old, "org", c, "totalamt", 700,
                "creditprop", "fix", "startdate", date("2024-01-01"), "enddate", date("2024-06-30"));
        row(apply, "entry_org", "o_org", d); // D is below C
        // 700 less the 200 the changed limit holds = 500, not above the 500 available
        assertEquals(List.of(), checkLimitFrame(apply, frame));
    }

    @Test
    void everyBrokenRuleIsReported() {
        var l = bill(CL, "org", x, "credittype", t2, "currency", usd, "creditprop", "circle",
                "startdate", date("2023-12-31"), "enddate", date("2024-06-30"), "totalamt", 100, "orgsharetype", "appointshare");
        row(l, "entry_org", "o_org", c); // C is not below X
        assertEquals(List.of(CreditmValidateFrameHelper_2.loadKDString("2024-01-01"), // starts before F
                CreditmValidateFrameHelper_4.loadKDString("2024-12-31"), // F is fixed
                CreditmValidateFrameHelper_7.loadKDString(), // currency
                CreditmValidateFrameHelper_5.loadKDString("T2"), // F has no row for T2
                CreditmValidateFrameHelper_1.loadKDString("X"), // F has no row for X
                CreditmValidateFrameHelper_8.loadKDString("X"),
                CreditmValidateFrameHelper_0.loadKDString("X", "T2", "0.00")), // 100 > 0 available, USD precision 2
                checkLimitFrame(l, frame));
    }

    @Test
    void bankMismatchEndsTheCheck() {
        var b2 = finOrg("B2", save("bd_bankcate", "number", "K", "name", "K"));
        // the currency differs too, but only the bank message comes back
        assertEquals(List.of(CreditmValidateFrameHelper_9.loadKDString("2024-01-01")),
                checkLimitFrame(bill(CL, "banktype", "other", "currency", usd), frame));
        assertEquals(List.of(CreditmValidateFrameHelper_10.loadKDString("B")),
                checkLimitFrame(bill(CL, "bank", b2, "currency", usd), frame));
        // an agreement without a bank matches no bill bank, fin org or not
        frame.set("bank", null);
        assertEquals(List.of(CreditmValidateFrameHelper_10.loadKDString("")),
                checkLimitFrame(bill(CL, "bank", b2, "currency", usd), frame));
        assertEquals(List.of(CreditmValidateFrameHelper_10.loadKDString("")),
                checkLimitFrame(bill(CL, "banktype", null, "bank", b2, "currency", usd), frame));
    }
}
