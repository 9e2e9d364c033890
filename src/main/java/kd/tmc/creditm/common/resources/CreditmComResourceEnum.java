/*
 * Holds the localisable messages of the credit management common module as enum constants. Each
 * constant wraps a default Chinese text and a resource ID equal to the constant's own name.
 * Callers pick a constant and call loadKDString, which gets the text for the current language from
 * the multi-language bridge; the varargs form then fills %s or %1$s placeholders with
 * String.format. The messages cover framework update and allocation checks and the names of credit
 * limit operation types.
 */
package kd.tmc.creditm.common.resources;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description 授信管理公共模块多语言类.
 */
public enum CreditmComResourceEnum {
    /** CreditFrameworkHelper - 0 */
    CreditFrameworkHelper_0(new LangBridge("上级框架“%s”正在更新中，请稍后重试。", "CreditFrameworkHelper_0")),
    /** CreditFrameworkHelper - 1 */
    CreditFrameworkHelper_1(new LangBridge("集团授信框架“%s”单无法找到下游续授信单据。", "CreditFrameworkHelper_1")),
    /** CreditFrameworkHelper - 2 */
    CreditFrameworkHelper_2(new LangBridge("上级框架未分配额度已被更新，请重新操作。", "CreditFrameworkHelper_2")),
    /** CreditFrameworkRerunHelper - 0 */
    CreditFrameworkRerunHelper_0(new LangBridge("组织共享中的第“%1$s”行，分配额度或限定额度应大于或等于已分配额度“%2$s”，请检查。", "CreditFrameworkRerunHelper_0")),
    /** CreditFrameworkRerunHelper - 1 */
    CreditFrameworkRerunHelper_1(new LangBridge("类别共享中的第“%1$s”行，分配额度或限定额度应大于或等于已分配额度“%2$s”，请检查。", "CreditFrameworkRerunHelper_1")),
    /** CreditFrameworkRerunHelper - 2 */
    CreditFrameworkRerunHelper_2(new LangBridge("混合共享中的第“%1$s”行，分配额度应大于或等于已分配额度“%2$s”，请检查。", "CreditFrameworkRerunHelper_2")),
    /** CreditmValidateFrameHelper - 0 */
    CreditmValidateFrameHelper_0(new LangBridge("上级框架分配的“%1$s”、“%2$s”类别的剩余金额是“%3$s”，当前单据不满足要求。", "CreditmValidateFrameHelper_0")),
    /** CreditmValidateFrameHelper - 1 */
    CreditmValidateFrameHelper_1(new LangBridge("上级框架组织共享中未分配给授信主体“%s”。", "CreditmValidateFrameHelper_1")),
    /** CreditmValidateFrameHelper - 2 */
    CreditmValidateFrameHelper_2(new LangBridge("生效日期应晚于或等于所选框架的生效日期“%s”。", "CreditmValidateFrameHelper_2")),
    /** CreditmValidateFrameHelper - 4 */
    CreditmValidateFrameHelper_4(new LangBridge("所选授信框架是非循环的，当前授信应是非循环。", "CreditmValidateFrameHelper_4")),
    /** CreditmValidateFrameHelper - 5 */
    CreditmValidateFrameHelper_5(new LangBridge("上级框架类别共享中未分配给授信类别“%s”。", "CreditmValidateFrameHelper_5")),
    /** CreditmValidateFrameHelper - 6 */
    CreditmValidateFrameHelper_6(new LangBridge("授信类别“%s”为综合授信，上级框架的类别共享中不支持。", "CreditmValidateFrameHelper_6")),
    /** CreditmValidateFrameHelper - 7 */
    CreditmValidateFrameHelper_7(new LangBridge("币种需要和上级框架中的币种一致。", "CreditmValidateFrameHelper_7")),
    /** CreditmValidateFrameHelper - 8 */
    CreditmValidateFrameHelper_8(new LangBridge("已选择上级框架，组织共享中的组织应是授信主体或其下级组织，请检查。", "CreditmValidateFrameHelper_8")),
    /** CreditmValidateFrameHelper - 9 */
    CreditmValidateFrameHelper_9(new LangBridge("授信机构类别和上级框架的授信机构类别不一致，请检查。", "CreditmValidateFrameHelper_9")),
    /** CreditmValidateFrameHelper - 10 */
    CreditmValidateFrameHelper_10(new LangBridge("授信机构和上级框架的授信机构“%s”不匹配，请检查。", "CreditmValidateFrameHelper_10")),
    /** CreditLimitTypeEnum - 0 */
    CreditLimitTypeEnum_0(new LangBridge("确认占用", "CreditLimitTypeEnum_0")),
    /** CreditLimitTypeEnum - 1 */
    CreditLimitTypeEnum_1(new LangBridge("取消占用", "CreditLimitTypeEnum_1")),
    /** CreditLimitTypeEnum - 2 */
    CreditLimitTypeEnum_2(new LangBridge("返还授信", "CreditLimitTypeEnum_2")),
    /** CreditLimitTypeEnum - 3 */
    CreditLimitTypeEnum_3(new LangBridge("批量返还授信", "CreditLimitTypeEnum_3")),
    /** CreditLimitTypeEnum - 4 */
    CreditLimitTypeEnum_4(new LangBridge("取消返还", "CreditLimitTypeEnum_4")),
    /** CreditLimitTypeEnum - 5 */
    CreditLimitTypeEnum_5(new LangBridge("批量取消返还", "CreditLimitTypeEnum_5")),
    /** CreditLimitTypeEnum - 6 */
    CreditLimitTypeEnum_6(new LangBridge("可用额度", "CreditLimitTypeEnum_6")),
    /** CreditLimitTypeEnum - 7 */
    CreditLimitTypeEnum_7(new LangBridge("可用额度校验", "CreditLimitTypeEnum_7")),
    /** CreditLimitTypeEnum - 8 */
    CreditLimitTypeEnum_8(new LangBridge("生成占用单", "CreditLimitTypeEnum_8")),
    /** CreditLimitTypeEnum - 9 */
    CreditLimitTypeEnum_9(new LangBridge("修改占用金额", "CreditLimitTypeEnum_9")),
    /**
     * The semicolon ends the constant list. Each constant goes through the constructor below,
     * which stores its bridge.
     */
    ;
    /**
     * Set once per constant in the constructor and read by both loadKDString overloads.
     */
    private LangBridge bridge;
    CreditmComResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the loaded text unformatted, so placeholders such as %s and literal % signs come
     * back as written. A call with no arguments resolves to this method rather than to the varargs
     * form.
     */
    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Formats the localised text rather than the default, so every translation must keep the same
     * placeholders. For CreditFrameworkRerunHelper_0, loadKDString(3, "500") puts 3 in %1$s and
     * 500 in %2$s. Too few arguments make String.format throw MissingFormatArgumentException, and
     * extra ones are ignored.
     */
    public String loadKDString(Object... params) {
        return String.format(bridge.loadKDString(), params);
    }


    private static class LangBridge extends MultiLangEnumBridge {

        /**
         * Every bridge passes this same value as its third constructor argument, so all entries
         * resolve against one common module string.
         */
        private static final String TMC_CREDITM_COMMON = "tmc-creditm-common";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_CREDITM_COMMON);
        }

    }

}
