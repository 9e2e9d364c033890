/*
 * Holds the entity keys that credit-management code passes to queries and forms. Every member is a
 * compile-time String constant, so the class keeps no state.
 */
package kd.tmc.creditm.common.constant;

public class EntityConst {

    public static final String CFM_PRODUCTFACTPRY = "cfm_productfactory";
    public static final String CFM_CREDITTYPE = "cfm_credittype";
    public static final String CFM_CREDITLIMIT = "cfm_creditlimit";
    public static final String CFM_FINANCINGVARIETIES = "cfm_financingvarieties";

    /**
     * CFM_USE_CREDIT and CFM_CREDITUSE hold different keys (cfm_use_credit and cfm_credituse), so
     * the two cannot be swapped.
     */
    public static final String CFM_USE_CREDIT = "cfm_use_credit";
    public static final String CFM_CREDITCHOOSE = "cfm_creditchoose";
    public static final String CFM_CREDITUSE = "cfm_credituse";
    public static final String CFM_CREDITRETURN = "cfm_creditreturn";
    public static final String CFM_CREDITUSEDETAIL = "cfm_creditusedetail";

    //贷款单
    public static final String CFM_LOANBILL = "cfm_loanbill";
    /**
     * A query or form lookup matches the string value, not the constant name, so each value must
     * equal its stored key exactly.
     */
    public static final String CFM_LOANBILL_B_L = "cfm_loanbill_b_l";
    public static final String CFM_LOANBILL_E_L = "cfm_loanbill_e_l";
    //贷款合同
    public static final String CFM_LOANCONTRACTBILL = "cfm_loancontractbill";
    public static final String CFM_LOANCONTRACT_BL_L = "cfm_loancontract_bl_l";
    public static final String CFM_LOANCONTRACT_IC_L = "cfm_loancontract_ic_l";
    //还款单
    public static final String CFM_REPAYMENTBILL = "cfm_repaymentbill";
    //授信协议
    public static final String CFM_CREDITLIMITAGREE = "cfm_creditlimitagree";

    //综合授信申请
    public static final String CREDITM_APPLY = "creditm_apply";
    public static final String CREDITM_LIMITDETAILRPT = "creditm_limitdetailrpt";
    //信贷额度汇总报表
    public static final String CFM_CREDITSUMRPT = "cfm_creditsumrpt";
    //信贷业务配置
    public static final String CREDITM_USECONFIG = "creditm_useconfig";
    public static final String CREDITM_COMPARE_RESULT = "creditm_compare_result";
    //保函合同
    public static final String GM_GUARANTEECONTRACT = "gm_guaranteecontract";

    public static final String CREDITM_CLOSEDATE = "creditm_closedate";

    /**
     * CreditFrameworkRerunHelper queries this key, and it also writes the same key as a literal in
     * getMergeSrcbillIds. Changing this value alone would leave those two queries reading
     * different entities.
     */
    public static final String CREDITM_LIMIT_FRAMEWORK = "creditm_limit_framework";

    public static final String CREDITM_ALLOCATION = "creditm_allocation";

    public static final String BOS_LISTF7 = "bos_listf7";

    public static final String BD_BIZPARTNER = "bd_bizpartner";
    public static final String CFM_LOANBILL_BOND = "cfm_loanbill_bond";
    //担保合同增补
    public static final String FBD_SURETY_APPEND = "fbd_surety_append";
    //投资合同
    public static final String CIM_INVEST_CONTRACT = "cim_invest_contract";
    //投资合同交易
    public static final String CIM_INVEST_LOANBILL = "cim_invest_loanbill";
    //国际业务贷款
    public static final String IFM_LOANBILL = "ifm_loanbill";
    //信用证
    public static final String LC_LETTERCREDIT = "lc_lettercredit";
    //应付单
    public static final String CDM_PAYABLEBILL = "cdm_payablebill";

}
