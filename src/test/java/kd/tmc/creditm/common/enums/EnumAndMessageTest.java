/*
 * Checks the text and predicate helpers of the credit enums and the module's message formatting,
 * against the Chinese texts the resources hold. Names of unknown values come back empty, and
 * predicates given null return false.
 */
package kd.tmc.creditm.common.enums;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.tmc.creditm.common.StoreTest;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;

class EnumAndMessageTest extends StoreTest {

    @Test
    void namesAndCodeTests() {
        // getName("x") adds nothing, so the expected text ends with a bare comma.
        assertEquals("循环,固定,", CreditPropEnum.getName("circle") + "," + CreditPropEnum.getName("fix") + ","
                + CreditPropEnum.getName("x"));
        assertTrue(CreditPropEnum.isCircle("circle") && CreditPropEnum.isFix("fix"));
        assertFalse(CreditPropEnum.isCircle("fix") || CreditPropEnum.isFix(null));

        StringBuilder names = new StringBuilder();
        for (CreditmApplyTypeEnum type : CreditmApplyTypeEnum.values()) {
            // A type whose value isApplyTypes rejects would put "!" into the text; values() gives
            // the declaration order.
            names.append(type.getName()).append(CreditmApplyTypeEnum.isApplyTypes(type.getValue()) ? "," : "!");
        }
        assertEquals("新增申请,加入申请,续期申请,调整申请,变更申请,", names.toString());
        assertFalse(CreditmApplyTypeEnum.isApplyTypes("x"));
        assertTrue(CreditmApplyTypeEnum.isAdd("add") && CreditmApplyTypeEnum.isJoin("join")
                && CreditmApplyTypeEnum.isRenewal("renewal") && CreditmApplyTypeEnum.isAdjust("adjust")
                && CreditmApplyTypeEnum.isChange("change"));
        assertFalse(CreditmApplyTypeEnum.isAdd("change") || CreditmApplyTypeEnum.isChange(null));
        // isAddChange accepts add and change only. isAddChangeRenewal also accepts renewal, but
        // still rejects adjust and join.
        assertTrue(CreditmApplyTypeEnum.isAddChange("add") && CreditmApplyTypeEnum.isAddChange("change"));
        assertFalse(CreditmApplyTypeEnum.isAddChange("renewal") || CreditmApplyTypeEnum.isAddChange(null));
        assertTrue(CreditmApplyTypeEnum.isAddChangeRenewal("add") && CreditmApplyTypeEnum.isAddChangeRenewal("renewal")
                && CreditmApplyTypeEnum.isAddChangeRenewal("change"));
        assertFalse(CreditmApplyTypeEnum.isAddChangeRenewal("adjust") || CreditmApplyTypeEnum.isAddChangeRenewal("join"));

        names.setLength(0);
        for (GuaranteeWayEnum way : GuaranteeWayEnum.values()) {
            // Each of the six ways is named through its value; the closing getName("x") adds
            // nothing after the last comma.
            names.append(GuaranteeWayEnum.getName(way.getValue())).append(',');
        }
        assertEquals("保证,保证金,抵押,质押,其他,信用/无担保,", names + GuaranteeWayEnum.getName("x"));

        assertEquals("向下共享,指定共享,", OrgShareTypeEnum.getName("downshare") + "," + OrgShareTypeEnum.getName("appointshare")
                + "," + OrgShareTypeEnum.getName("x"));
        assertTrue(OrgShareTypeEnum.isDownshare("downshare"));
        assertFalse(OrgShareTypeEnum.isDownshare("appointshare") || OrgShareTypeEnum.isDownshare(null));

        // C is not a change type, so its name is empty and the text ends with a comma.
        assertEquals("占用,释放,", UseCreditChangeTypeEnum.getName("A") + "," + UseCreditChangeTypeEnum.getName("B") + ","
                + UseCreditChangeTypeEnum.getName("C"));
        assertTrue(UseCreditChangeTypeEnum.isLock("A") && UseCreditChangeTypeEnum.isRelease("B"));
        assertFalse(UseCreditChangeTypeEnum.isLock("B") || UseCreditChangeTypeEnum.isRelease(null));

        assertEquals("组织共享,类别共享,混合共享", CreditShareTypeEnum.ORG.getName() + "," + CreditShareTypeEnum.TYPE.getName()
                + "," + CreditShareTypeEnum.MULT.getName());
    }

    @Test
    void moduleMessagesWithArguments() {
        // Without arguments the %s placeholder is left as it is; with one argument it is filled
        // in.
        assertEquals("上级框架“%s”正在更新中，请稍后重试。", CreditmComResourceEnum.CreditFrameworkHelper_0.loadKDString());
        assertEquals("上级框架“F1”正在更新中，请稍后重试。", CreditmComResourceEnum.CreditFrameworkHelper_0.loadKDString("F1"));
        // Arguments of mixed types, an int row number and a text amount, fill their places in
        // order.
        assertEquals("组织共享中的第“3”行，分配额度或限定额度应大于或等于已分配额度“500”，请检查。",
                CreditmComResourceEnum.CreditFrameworkRerunHelper_0.loadKDString(3, "500"));
    }
}
