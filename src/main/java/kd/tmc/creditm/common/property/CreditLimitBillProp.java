/*
 * Extends the shared credit limit property keys with keys specific to this bill: its
 * guarantee-contract and surety entry tabs, the close and framework header fields, and operation
 * keys for checking, submitting and allocating from a parent framework. It also holds sidebar and
 * tab control keys and the clause-change toolbar buttons. All members are plain string keys, and
 * nothing here reads or writes data.
 */
package kd.tmc.creditm.common.property;

import kd.tmc.fbp.common.property.CreditLimitProp;

/**
 * 授信占用单
 */
public class CreditLimitBillProp extends CreditLimitProp {

    // 表体担保合同页签
    public static final String ENTRY_GCONTRACT = "entry_gcontract";
    /**
     * This value has no e_ prefix, while E_RETURNTIME's value keeps one, so the constant's prefix
     * does not predict the stored key.
     */
    public static final String E_GCONTRACT = "gcontract";
    public static final String BANKTYPE = "banktype";
    // 表头授信单号
    public static final String GCREDITGUARANTEE = "gcreditguarantee";
    public static final String E_RETURNTIME = "e_returntime";
    public static final String HEAD_CLOSEDATE = "closedate";
    public static final String HEAD_CLOSEUSER = "closeuser";
    // 是否担保授信
    public static final String ISSURETY = "issurety";
    // 表体担保授信信息
    public static final String ENTRY_SURETY = "entry_surety";
    public static final String HEAD_CREATEORG = "createorg";
    // 是否多币种联动
    public static final String HEAD_ISMULTCONTROL = "ismultcontrol";

    public static final String HEAD_ISFRAMEWORK = "isframework";
    public static final String HEAD_FRAMEWORK = "framework";
    public static final String OP_TRACKALLOCATION = "trackallocation";
    // 操作-额度校验
    public static final String OP_CHECKUSE = "checkuse";
    // 操作-提交
    public static final String OP_SUBMIT = "submit";
    // 侧边栏分配情况，刷新按钮
    public static final String TB_FRESH = "tb_fresh";

    // 未分配机构金额单据头
    public static final String HEAD_NOTALLOCATIONAMT = "notallocationamt";
    // 未分配机构金额查看框
    public static final String O_NOTALLOCATIONAMT = "o_notallocationamt";
    // 明细页签未分配机构金额
    public static final String T_NOTALLOCATIONAMT = "t_notallocationamt";
    // 单据列表页签未分配机构金额
    public static final String M_NOTALLOCATIONAMT = "m_notallocationamt";

    /**
     * Holds # as a string. Because # is not a regex metacharacter, String.split matches it
     * literally.
     */
    public static final String SPIT = "#";

    /**
     * 操作-分配
     */
    public static final String OP_PUSHFRAMELIMIT = "pushframelimit";

    /**
     * 操作-从上级框架分配额度
     */
    public static final String OP_PUSHLIMIT = "pushlimit";
    /**
     * 操作-框架校验
     */
    public static final String OP_FRAMECHECKUSE = "framecheckuse";


    /**
     * 上级框架ID
     */
    public static final String LIMITID = "limitid";
    /**
     * Keys for the org, type and mult tabs. All three values share the tabentry_ prefix.
     */
    public static final String TABENTRY_ORG = "tabentry_org";
    public static final String TABENTRY_TYPE = "tabentry_type";
    public static final String TABENTRY_MULT = "tabentry_mult";

    // 授信条款变更
    public static final String BAR_SAVE = "bar_save";
    // 授信条款变更
    public static final String BAR_SUBMIT = "bar_submit";
    // 授信条款变更
    public static final String BARCHANGESAVE = "barchangesave";
    // 授信条款变更
    public static final String BAR_DELETE = "bar_delete";
    public static final String TAB_FEEDETAIL = "tabfeedetail";
    public static final String TAB_PAGE_GUARANTEE = "tabpage_guarantee";
    // 附件
    public static final String ADVCONAP = "advconap1";
    /**
     * The attachment panel key is separate from the container key above, whose value ends in the
     * digit 1.
     */
    public static final String ATTACH_MENTPANELAP = "attachmentpanelap";

    public static final String HEAD_ISIGNOREBANK = "isignorebank";

    /**
     * Header keys for the control strategy and the amount-check flag. Only their names are defined
     * here.
     */
    public static final String HEAD_CTRLSTRATEGY="ctrlstrategy";
    public static final String HEAD_ISAMOUNTCHECK="isamountcheck";
}
