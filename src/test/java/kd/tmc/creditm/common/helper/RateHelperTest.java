/*
 * Tests how RateHelper and CreditmBillSDKHelper find currency rates. They come from the org's
 * system rate table, from an extension plugin, or from a market quote source with a fallback to
 * the system rate. rates() stores org O1 bound to rate table 5 and several bd_exrate records, so
 * each lookup has to pick the table and the latest effective record. FixedRatePlugin returns the
 * static value a test sets. withPlugin makes its provider file visible on the thread context class
 * loader only for the length of one call.
 */
package kd.tmc.creditm.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.creditm.extpoint.ICreditLimitExtInerface;
import kd.tmc.creditm.common.StoreTest;

class RateHelperTest extends StoreTest {

    /** Test extension plugin answering {@link #answer}. */
    public static class FixedRatePlugin implements ICreditLimitExtInerface {
        /**
         * Static because the lookup creates its own plugin instance. A test sets it before each
         * call, and the value carries over between tests.
         */
        static BigDecimal answer;

        @Override
        public BigDecimal getCredituseRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
            return answer;
        }
    }

    /**
     * A fresh temp directory per test serves as the class path root holding the provider file.
     */
    @TempDir
    Path dir;
    DynamicObject usd, cny, eur, jpy;
    long org, usdId, cnyId;
    /**
     * On this day the 2024-01-01 rate 7.0 and the 2024-06-01 rate 7.1 are in force, so 7.1 is the
     * latest.
     */
    Date day = date("2024-07-01");

    @BeforeEach
    void rates() {
        usd = currency("USD", 2);
        cny = currency("CNY", 2);
        eur = currency("EUR", 2);
        // JPY has precision 0, unlike the other three currencies.
        jpy = currency("JPY", 0);
        usdId = usd.getLong("id");
        cnyId = cny.getLong("id");
        // exratetable 5 ties O1 to table 5, so table 6's 9.9 must never be chosen.
        org = save("bos_org", "number", "O1", "name", "O1", "exratetable", 5L).getLong("id");
        rate(5L, usd, cny, "7.0", "2024-01-01");
        rate(5L, usd, cny, "7.1", "2024-06-01");
        rate(5L, usd, cny, "7.3", "2024-08-01"); // not yet in force on the day
        rate(6L, usd, cny, "9.9", "2024-01-01"); // another org's rate table
        rate(5L, eur, cny, "7.8", "2024-01-01");
        rate(5L, jpy, cny, "0.05", "2024-01-01");
    }

    private static void rate(long table, DynamicObject from, DynamicObject to, String value, String effect) {
        save("bd_exrate", "exratetable", table, "orgcur", from, "cur", to, "excval", bd(value), "effectdate", date(effect));
    }

    /**
     * stripTrailingZeros makes the check ignore scale, so 7.1000 and 7.1 both compare as "7.1".
     */
    private static void assertRate(String expected, BigDecimal actual) {
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }

    @Test
    void exchangeRateWithoutPluginIsSystemRate() {
        // rate table 5 of the org, latest record on or before 2024-07-01 is 7.1
        assertRate("7.1", RateHelper.getExchangeRate(usdId, cnyId, org, day));
        assertRate("1", RateHelper.getExchangeRate(usdId, usdId, org, day));
        // A null target currency or a null org gives null instead of a rate.
        assertNull(RateHelper.getExchangeRate(usdId, null, org, day));
        assertNull(RateHelper.getExchangeRate(usdId, cnyId, null, day));
        assertEquals(Long.valueOf(5), RateHelper.getExchageTableId(org));
        assertEquals("USD", RateHelper.getCurrency(usdId).getString("number"));
        // no plugin registered, or an empty id: zero
        assertRate("0", CreditmBillSDKHelper.getCredituseRate(usdId, cnyId, org, day));
        assertRate("0", CreditmBillSDKHelper.getCredituseRate(null, cnyId, org, day));
    }

    @Test
    void pluginRateComesFirstAndZeroFallsBack() throws Exception {
        // The file is named after the interface's full name and lists the plugin class, which is
        // the java.util.ServiceLoader provider-file layout. Its parent directories have to exist
        // before the write.
        Path services = dir.resolve("META-INF/services/" + ICreditLimitExtInerface.class.getName());
        Files.createDirectories(services.getParent());
        Files.write(services, FixedRatePlugin.class.getName().getBytes("UTF-8"));
        FixedRatePlugin.answer = bd("7.5");
        assertRate("7.5", withPlugin(() -> RateHelper.getExchangeRate(usdId, cnyId, org, day)));
        assertRate("7.5", withPlugin(() -> CreditmBillSDKHelper.getCredituseRate(usdId, cnyId, org, day)));
        // same currency: 1, the plugin is not asked (getCredituseRate gives 0)
        assertRate("1", withPlugin(() -> RateHelper.getExchangeRate(usdId, usdId, org, day)));
        assertRate("0", withPlugin(() -> CreditmBillSDKHelper.getCredituseRate(usdId, usdId, org, day)));
        // a plugin answering zero: system rate 7.1
        FixedRatePlugin.answer = BigDecimal.ZERO;
        assertRate("7.1", withPlugin(() -> RateHelper.getExchangeRate(usdId, cnyId, org, day)));
    }

    private BigDecimal withPlugin(Callable<BigDecimal> call) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The loader's only root is the temp directory and it delegates to the old loader, so the
        // provider file comes from the directory while FixedRatePlugin itself loads from the test
        // class path. try-with-resources closes it after the call.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, old)) {
            thread.setContextClassLoader(loader);
            return call.call();
        } finally {
            // Restored in finally even when the call throws, so later tests never see the plugin.
            thread.setContextClassLoader(old);
        }
    }

    @Test
    void marketRateFromQuoteSource() {
        DynamicObject source = save("md_quotesource", "number", "QS", "name", "QS");
        DynamicObject other = save("md_quotesource", "number", "QS2", "name", "QS2");
        // Only this source quotes USD/CNY, EUR/CNY is quoted by the other source alone, and
        // CNY/JPY is quoted as zero.
        save("md_forexquote", "quotesource", source, "fxquote", "USD/CNY", "middleprice", bd("7.2"), "quotedate", date("2024-01-01"));
        save("md_forexquote", "quotesource", other, "fxquote", "EUR/CNY", "middleprice", bd("8.8"), "quotedate", date("2024-01-01"));
        save("md_forexquote", "quotesource", source, "fxquote", "CNY/JPY", "middleprice", bd("0"), "quotedate", date("2024-01-01"));
        assertRate("7.2", RateHelper.getMdTate(source, usd, cny, org, day));
        // reverse pair: 1 / 7.2 at 19 decimals, half up
        assertRate("0.1388888888888888889", RateHelper.getMdTate(source, cny, usd, org, day));
        // no EUR quote in this source: system rate 7.8
        assertRate("7.8", RateHelper.getMdTate(source, eur, cny, org, day));
        // reverse quote of zero is not inverted: system rate 0.05
        assertRate("0.05", RateHelper.getMdTate(source, jpy, cny, org, day));
        // no quote source: system rate 7.1, not the quote 7.2
        assertRate("7.1", RateHelper.getMdTate(null, usd, cny, org, day));
        // The same currency gives 1 without any quote.
        assertRate("1", RateHelper.getMdTate(source, usd, usd, org, day));
    }
}
