/*
 * Collects the string keys for a credit amount report: its list control, the selectable display
 * fields, the filter_ query filters, the converted amount and exchange-rate columns, a
 * detail-query button and an operation text key. Each is a public static final String in a
 * subclass of RptProp, so form and query code can name fields by constant instead of repeating
 * literals.
 */
package kd.tmc.creditm.common.property;

public class CreditAmountRptProp extends RptProp{
    public static final String REPORTLISTAP = "reportlistap";
    public static final String BILLNO = "billno";
    public static final String FIELDS = "fields";//显示字段
    public static final String FILTER_ISCLOSE = "filter_isclose";//是否结算
    public static final String FILTER_CURRENCY = "filter_currency";//币种
    public static final String FILTER_BANKTYPE = "filter_banktype";
    public static final String FILTER_BANK = "filter_bank";
    public static final String FILTER_COMPANY = "filter_company";
    public static final String FILTER_ISFRAMEWORK = "filter_isframework";
    public static final String FILTER_BIZPARTNER = "filter_bizpartner";
    /**
     * The stored key is filter_orgview, not a form of the constant's own name, so any lookup must
     * match that value.
     */
    public static final String FILTER_COMPVIEW = "filter_orgview";
    public static final String FILTER_STATDIM = "filter_statdim";
    public static final String FILTER_STATCURRENCY = "filter_statcurrency";
    public static final String FILTER_CURRENCYUNIT = "filter_currencyunit";
    public static final String FILTER_QUERYWAY = "filter_queryway";// 查询方式
    public static final String ORGIDS = "orgids";
    public static final String EXTOTALAMT = "extotalamt";
    public static final String EXAVARAMT = "exavaramt";
    public static final String TARCURRENCY = "tarcurrency";
    public static final String RATE = "rate";
    public static final String EXCHANGETABELID = "exchangeTabelId";
    /**
     * Unlike the other filter constants, this value has no filter_ prefix.
     */
    public static final String FILTER_BANKLEVEL = "banklevel";

    public static final String ORGNAME = "orgname";
    public static final String BTN_QUERYDETAIL = "querydetail";
    public static final String CREDITTYPE = "credittype";

    public static final String USEAMT = "useamt";
    public static final String PREUSEAMT = "preuseamt";
    public static final String AVARAMT = "avaramt";

    /**
     * Each _report key is the plain amount key above with a _report suffix, so both sets can exist
     * as distinct field names.
     */
    public static final String USEAMT_REPORT = "useamt_report";
    public static final String PREUSEAMT_REPORT = "preuseamt_report";
    public static final String AVARAMT_REPORT = "avaramt_report";
    public static final String OP_TXT = "optxt";

    public static final String FILTER_STARTDATE = "filter_startdate";

}
