/*
 * Tests the import steps of CreditLimitImportHelper on fastjson rows. setData fills defaults and
 * derives guarantee amounts, verifyData throws a KDBizException whose message names the broken
 * rule, and buildTree links share entries to parent rows by id. Each case starts from VALID, which
 * passes verification, and overwrites some of its top-level keys through row(). The verifyData and
 * buildTree tests first register T1 with false and C1 with true through the inherited creditType.
 * The tests then treat T1 as a special type and C1 as a comprehensive one.
 */
package kd.tmc.creditm.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.tmc.creditm.common.StoreTest;

class CreditLimitImportHelperTest extends StoreTest {

    /** A non-group row of org O1 and special credit type T1 that passes verifyData. */
    private static final String VALID = "{'credittype':{'number':'T1','importprop':'number'},'isgrouplimit':false,"
            + "'orgsharetype':'appointshare','org':{'number':'O1'},'entry_org':[{'o_org':{'number':'O1'}}],"
            + "'entry_type':[{'t_credittype':{'number':'T1'}}]}";

    /**
     * putAll replaces whole top-level values, so a change to 'entry_org' swaps the list rather
     * than merging into it, and 'credittype':null keeps the key with a null value. Parsing VALID
     * again on each call keeps cases from sharing mutated rows.
     */
    private static JSONObject row(String changes) {
        JSONObject row = JSON.parseObject(VALID);
        row.putAll(JSON.parseObject(changes));
        return row;
    }

    /**
     * Fails the test unless the step throws KDBizException, then returns its message so cases
     * compare the exact rule text.
     */
    private static String error(Consumer<JSONObject> job, JSONObject row) {
        return assertThrows(KDBizException.class, () -> job.accept(row)).getMessage();
    }

    @Test
    void setDataFillsDefaultsAndGuaranteeAmounts() {
        // totalamt is a string and the two ratios are a string and a number, so both input forms
        // are converted to decimals.
        JSONObject row = JSON.parseObject("{'org':{'number':'O1'},'totalamt':'1000.5',"
                + "'entry_gcontract':[{'gratio':'12.5'},{'gratio':33.33333}]}");
        CreditLimitImportHelper.setData(row);
        // A missing createorg is filled with the very org object, not a copy.
        assertSame(row.get("org"), row.get("createorg"));
        // An absent isgrouplimit defaults to false.
        assertEquals(Boolean.FALSE, row.get("isgrouplimit"));
        JSONArray entries = row.getJSONArray("entry_gcontract");
        // 1000.5 * 12.5 / 100 = 125.0625; 1000.5 * 33.33333 / 100 = 333.49996665 -> 333.499967
        assertEquals("125.062500", entries.getJSONObject(0).getBigDecimal("gamount").toPlainString());
        assertEquals("333.499967", entries.getJSONObject(1).getBigDecimal("gamount").toPlainString());
        // given createorg and a present (even null) isgrouplimit are kept
        row = JSON.parseObject("{'org':{'number':'O1'},'createorg':{'number':'O2'},'isgrouplimit':null,'totalamt':'1'}");
        CreditLimitImportHelper.setData(row);
        assertEquals("O2", row.getJSONObject("createorg").getString("number"));
        // containsKey separates a kept null from a key that was dropped.
        assertTrue(row.containsKey("isgrouplimit"));
        assertNull(row.get("isgrouplimit"));
    }

    @Test
    void setDataRejectsIllegalAmounts() {
        Consumer<JSONObject> setData = CreditLimitImportHelper::setData;
        // A non-numeric total, a non-numeric ratio and a guarantee row without gratio are each
        // rejected with their own message.
        assertEquals("总授信额度非法。", error(setData, JSON.parseObject("{'totalamt':'abc'}")));
        assertEquals("担保比例非法。", error(setData, JSON.parseObject("{'totalamt':'100','entry_gcontract':[{'gratio':'x'}]}")));
        assertEquals("担保比例不能为空。", error(setData, JSON.parseObject("{'totalamt':'100','entry_gcontract':[{}]}")));
    }

    @Test
    void verifyDataReportsEachRule() {
        creditType("T1", false);
        creditType("C1", true);
        Consumer<JSONObject> verify = CreditLimitImportHelper::verifyData;
        assertDoesNotThrow(() -> CreditLimitImportHelper.verifyData(row("{}")));
        assertEquals("授信类别不能为空。", error(verify, row("{'credittype':null}")));
        assertEquals("组织共享分录不能为空。", error(verify, row("{'entry_org':[]}")));
        // A non-group limit takes only one org share row, even when both rows name the same org.
        assertEquals("非集团授信，只能添加一条组织共享记录。",
                error(verify, row("{'entry_org':[{'o_org':{'number':'O1'}},{'o_org':{'number':'O1'}}]}")));
        assertEquals("非集团授信,组织共享记录的资金组织必须和授信主体相同。",
                error(verify, row("{'entry_org':[{'o_org':{'number':'O2'}}]}")));
        // A comma-separated number in one o_org stands for several orgs picked in one row.
        String groupOrgs = "'isgrouplimit':true,'entry_org':[{'o_org':{'number':'O1'}},{'o_org':{'number':'O2,O3'}}]";
        assertEquals("集团授信并且组织共享方式为向下共享时,组织共享记录的资金组织只能单选。",
                error(verify, row("{'orgsharetype':'downshare'," + groupOrgs + "}")));
        // group, appointed share: several orgs in one row are allowed
        assertDoesNotThrow(() -> CreditLimitImportHelper.verifyData(row("{" + groupOrgs + "}")));
        assertEquals("授信类别“T9”不存在。",
                error(verify, row("{'credittype':{'number':'T9','importprop':'number'}}")));
        assertEquals("授信类别为专项授信时，类别共享分录不能为空。", error(verify, row("{'entry_type':[]}")));
        // Removing the key gives the same message as the empty list, so absent and empty are
        // treated alike.
        JSONObject noTypeEntries = row("{}");
        noTypeEntries.remove("entry_type");
        assertEquals("授信类别为专项授信时，类别共享分录不能为空。", error(verify, noTypeEntries));
        assertEquals("授信类别为专项授信时，类别共享分录不能有多条。", error(verify,
                row("{'entry_type':[{'t_credittype':{'number':'T1'}},{'t_credittype':{'number':'T1'}}]}")));
        assertEquals("授信类别为专项授信时，类别共享分录的授信类别只能单选。",
                error(verify, row("{'entry_type':[{'t_credittype':{'number':'T1,C1'}}]}")));
        assertEquals("授信类别为专项授信时，类别共享分录的授信类别必须和授信类别一致。",
                error(verify, row("{'entry_type':[{'t_credittype':{'number':'C1'}}]}")));
        // a comprehensive type takes any type rows
        assertDoesNotThrow(() -> CreditLimitImportHelper.verifyData(row("{'credittype':{'number':'C1','importprop':'number'},"
                + "'entry_type':[{'t_credittype':{'number':'C1,T1'}},{'t_credittype':{'number':'T1'}}]}")));
    }

    @Test
    void buildTreeLinksShareEntries() {
        creditType("T1", false);
        creditType("C1", true);
        // The org rows are A,B (id 99), B, C, A,D and A. C1 with the appointshare from VALID makes
        // both lists eligible for linking.
        JSONObject row = row("{'credittype':{'number':'C1','importprop':'number'},'entry_org':[{'id':99,'o_org':{'number':'A,B'}},"
                + "{'o_org':{'number':'B'}},{'o_org':{'number':'C'}},{'o_org':{'number':'A,D'}},{'o_org':{'number':'A'}}],"
                + "'entry_type':[{'t_credittype':{'number':'C1,T1'}},{'t_credittype':{'number':'T1'}}]}");
        CreditLimitImportHelper.buildTree(row);
        JSONArray orgs = row.getJSONArray("entry_org");
        assertEquals(99L, orgs.getJSONObject(0).getLongValue("id"));
        // B sits inside the earlier multi row A,B, so its pid is that row's kept id 99.
        assertEquals(99L, orgs.getJSONObject(1).getLongValue("pid"));
        // No multi row holds C. getLongValue also reads a missing pid as 0.
        assertEquals(0L, orgs.getJSONObject(2).getLongValue("pid"));
        long adId = orgs.getJSONObject(3).getLongValue("id");
        // A row without an id gets a new non-zero one, distinct from other generated ids.
        assertNotEquals(0L, adId);
        assertNotEquals(adId, orgs.getJSONObject(1).getLongValue("id"));
        // A now maps to the later multi row A,D
        assertEquals(adId, orgs.getJSONObject(4).getLongValue("pid"));
        JSONArray types = row.getJSONArray("entry_type");
        // T1 sits inside the multi row C1,T1, so it points at that row's generated id.
        assertEquals(types.getJSONObject(0).getLongValue("id"), types.getJSONObject(1).getLongValue("pid"));
        assertNotEquals(0L, types.getJSONObject(1).getLongValue("pid"));
        // down share and a special type: no links
        row = row("{'orgsharetype':'downshare','entry_org':[{'o_org':{'number':'A,B'}},{'o_org':{'number':'B'}}],"
                + "'entry_type':[{'t_credittype':{'number':'T1,C1'}},{'t_credittype':{'number':'T1'}}]}");
        CreditLimitImportHelper.buildTree(row);
        assertFalse(row.getJSONArray("entry_org").getJSONObject(1).containsKey("pid"));
        assertFalse(row.getJSONArray("entry_type").getJSONObject(1).containsKey("pid"));
    }
}
