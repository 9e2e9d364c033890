/*
 * Stand-in for the treasury base module's exchange-rate lookups. An org names its rate table in
 * bos_org.exratetable; the rates are bd_exrate records of a table, from one currency (orgcur) to
 * another (cur), each in force from its effectdate.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    /** The rate in force on the date in the org's rate table, or null when there is none. */
    public static BigDecimal getExchangeRateNew(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{
                new QFilter("exratetable", "=", getExchageTableId(orgId)),
                new QFilter("orgcur", "=", sourceCurrencyId), new QFilter("cur", "=", targetCurrencyId),
                new QFilter("effectdate", "<=", date)}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    public static Long getExchageTableId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getLong("exratetable");
    }
}
