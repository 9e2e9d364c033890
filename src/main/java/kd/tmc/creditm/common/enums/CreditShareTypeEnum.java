/*
 * Names the three share dimensions of a credit limit, org, type and mixed org-type, by their
 * localised names. autoFillCreditLimitType reports through getName which of them bound the usable
 * amount.
 */
package kd.tmc.creditm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 授信额度共享维度
 */
public enum CreditShareTypeEnum {

    /**
     * 组织共享
     */
    ORG(new MultiLangEnumBridge("组织共享", "CreditShareTypeEnum_0", "tmc-creditm-common")),
    /**
     * 类别共享
     */
    TYPE(new MultiLangEnumBridge("类别共享", "CreditShareTypeEnum_1", "tmc-creditm-common")),
    /**
     * 混合共享
     */
    MULT(new MultiLangEnumBridge("混合共享", "CreditShareTypeEnum_2", "tmc-creditm-common"));

    private MultiLangEnumBridge name;

    CreditShareTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return this.name.loadKDString();
    }
}
