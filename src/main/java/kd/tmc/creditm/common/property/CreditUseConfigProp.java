/*
 * Lists the string keys for a credit use configuration. They cover business type, order, a set of
 * header keys ending in prop (bill number, credit entry, org, creditor, credit type, amount,
 * currency, start and end date), filter condition controls, a field entry grid, and bank, loan and
 * bank syndicate entries. The class extends the shared base data property set, so inherited keys
 * sit alongside these.
 */
package kd.tmc.creditm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class CreditUseConfigProp extends TmcBaseDataProp {
    public static final String HEAD_BIZTYPE = "biztype";
    public static final String HEAD_BIZTYPENUM = "biztypenum";
    public static final String HEAD_BILLNOPROP = "billnoprop";
    public static final String HEAD_CREDITENTRY = "creditentry";
    public static final String HEAD_CREDITPROP = "creditprop";
    public static final String HEAD_ORGPROP = "orgprop";
    public static final String HEAD_CREDITORPROP = "creditorprop";
    public static final String HEAD_CREDITTYPEPROP = "credittypeprop";
    public static final String HEAD_AMTPROP = "amtprop";
    public static final String HEAD_CURRENCYPROP = "currencyprop";
    public static final String HEAD_FILTERCON = "filtercon";
    /**
     * The filter condition has a companion key with a _tag suffix, so the condition uses two
     * distinct keys.
     */
    public static final String HEAD_FILTERCONTAG = "filtercon_tag";
    public static final String HEAD_FILTERGRIDAP = "filtergridap";
    /**
     * Keys for the entry grid and its per-row field name, field property, field type and field
     * columns.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String FIELDNAME = "fieldname";
    public static final String FIELDPROP = "fieldprop";
    public static final String FIELDTYPE = "fieldtype";
    public static final String FIELD = "field";
    public static final String HEAD_STARTDATEPROP = "startdateprop";
    public static final String HEAD_ENDDATEPROP = "enddateprop";
    public static final String CREDITOT = "creditot";
    public static final String CREDITTYPE = "credittype";
    public static final String ISPRE = "ispre";
    public static final String AMOUNTPLUGIN = "amountplugin";
    public static final String HEAD_BANKTYPE = "banktype";
    public static final String HEAD_BANKTYPECOMS = "banktypecoms";

    public static final String HEAD_ORDER = "order";
    public static final String E_INVESTORTYPE = "e_investortype";
    public static final String E_INVESTORID = "e_investorid";
    public static final String NOTREPAYAMOUNT = "notrepayamount";
    public static final String DRAWAMOUNT = "drawamount";
    public static final String LOANTYPE = "loantype";
    /**
     * Holds the short value sl, unlike the field-style keys around it.
     */
    public static final String LOANTYPE_SL = "sl";
    public static final String HEAD_CREDITLIMIT = "creditlimit";
    public static final String BANKSYNDICATE_ENTRY = "banksyndicate_entry";
    public static final String E_CREDITLIMIT = "e_creditlimit";
    public static final String E_BANKCREDITLIMIT = "e_bankcreditlimit";

}
