package kd.tmc.creditm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;

class FixtureSmokeTest extends StoreTest {

    @Test
    void entryOrgsOfDownShare() {
        DynamicObject g = org("G", null);
        DynamicObject c = org("C", g);
        DynamicObject cny = currency("CNY", 2);
        DynamicObject l = limit("cfm_creditlimit", "L", "downshare", g, creditType("T", false), cny, finOrg("B", null), 100);
        row(l, "entry_org", "o_org", g, "o_totalamt", 100);
        save(l);
        assertEquals(Set.of(g.getLong("id"), c.getLong("id")), CreditFrameworkHelper.getEntryOrgIds(l));
    }
}
