/*
 * Resolves the conversion rate between two currencies for an organisation on a given date.
 * getExchangeRate returns one for identical currencies, otherwise prefers a non-zero rate from
 * CreditmBillSDKHelper and falls back to TmcBusinessBaseHelper. getMdTate tries a market quote
 * first and calls getExchangeRate when there is no quote source or the quote yields no usable
 * price. getCurrency reads a currency record through the cached loader.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RateHelper {

    @SdkDeprecated
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // Any missing id gives null rather than a rate, so callers must handle null before
        // multiplying.
        if (sourceCurrencyId == null || targetCurrencyId == null || orgId == null) {
            return null;
        }
        // 两个币种相等，汇率为1
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)){
            return BigDecimal.ONE;
        }
        // A rate of zero from this lookup is treated as "not configured" and triggers the
        // system-rate fallback below.
        BigDecimal credituseRate = CreditmBillSDKHelper.getCredituseRate(sourceCurrencyId, targetCurrencyId, orgId, date);
        if(BigDecimal.ZERO.compareTo(credituseRate)!=0){
            return credituseRate;
        }
        return TmcBusinessBaseHelper.getExchangeRateNew(sourceCurrencyId, targetCurrencyId, orgId, date);
    }
    /**
     * 获取主账簿汇率表的id
     *
     * @param orgId
     * @return
     */
    @Deprecated
    public static Long getExchageTableId(Long orgId) {
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }


    /**
     * 获取【行情汇率】优先：根据行情获取 备注：无行情取系统汇率
     *
     * @param forexQuote
     * @param sourceCurrency
     * @param targetCurrency
     * @param orgId
     * @param date
     * @return
     */
    public static BigDecimal getMdTate(DynamicObject forexQuote, DynamicObject sourceCurrency, DynamicObject targetCurrency, Long orgId, Date date) {
        // 如果币种一样，则汇率为1：
        if (sourceCurrency.getLong("id") == targetCurrency.getLong("id")) {
            return BigDecimal.ONE;
        }
        // Without a quote source the system rate is used directly, with no market lookup.
        if (forexQuote == null) {
            return RateHelper.getExchangeRate(sourceCurrency.getLong("id"), targetCurrency.getLong("id"), orgId, date);
        }
        // 行情汇率：
        String currencyPair = sourceCurrency.getString("number") + "/" + targetCurrency.getString("number");
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo((Long)forexQuote.getPkValue(), currencyPair, null, null);
        BigDecimal rate = forexQuoteInfo.getMiddleprice();
        // 反向币对取倒数，无中间价时留给下方系统汇率处理
        if (!currencyPair.equals(forexQuoteInfo.getFxquote()) && rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
            rate = BigDecimal.ONE.divide(rate, 19, BigDecimal.ROUND_HALF_UP);
        }
        // When no usable price came back, the rate falls back to getExchangeRate, which may itself
        // return null for missing ids.
        if (EmptyUtil.isEmpty(rate)) {
            rate = RateHelper.getExchangeRate(sourceCurrency.getLong("id"), targetCurrency.getLong("id"), orgId, date);
        }
        return rate;
    }

    public  static DynamicObject getCurrency(Long bizCurrency) {
        return TmcDataServiceHelper.loadSingleFromCache(bizCurrency, "bd_currency");
    }

}
