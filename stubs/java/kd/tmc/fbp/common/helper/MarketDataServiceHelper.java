/*
 * Stand-in for the treasury base module's market data service. Quotes are md_forexquote records
 * of a quote source: a currency pair ("USD/CNY"), its middle price and the date it was quoted.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /**
     * The latest quote of the pair on or before the date (any date when null), else of the
     * reverse pair, and then getFxquote() names the reverse pair; no quote gives a null middle
     * price. The org is not used by the stand-in.
     */
    public static ForexQuoteInfo getForexQuoteInfo(Long quoteSourceId, String fxquote, Date date, Long orgId) {
        ForexQuoteInfo info = new ForexQuoteInfo();
        info.setFxquote(fxquote);
        String[] currencies = fxquote.split("/");
        for (String pair : new String[]{fxquote, currencies[1] + "/" + currencies[0]}) {
            DynamicObjectCollection quotes = QueryServiceHelper.query("md_forexquote", "middleprice", new QFilter[]{
                    new QFilter("quotesource", "=", quoteSourceId), new QFilter("fxquote", "=", pair),
                    new QFilter("quotedate", "<=", date)}, "quotedate desc", 1);
            if (!quotes.isEmpty()) {
                info.setFxquote(pair);
                info.setMiddleprice(quotes.get(0).getBigDecimal("middleprice"));
                return info;
            }
        }
        return info;
    }
}
