/*
 * Drives the Yandex context through AirHost under Robolectric. Ad loads and shows answer by call
 * id in $async_result levels, while ad lifecycle steps go out as rewarded_ad_status and
 * inter_ad_status levels shaped like step:blockId. Reporting is checked through the lines logged
 * under the YandexMetrica tag. Two tests call YandexExtension's instance directly: one for
 * impression payload flattening and one for purchase logging through a hand-made ISkuProvider.
 */
package com.lorvibex.ane.yandex;

import static org.junit.Assert.assertEquals;

import com.adobe.fre.FREContext;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorvibex.ane.AirHost;
import com.lorvibex.ane.inapp.ISkuProvider;
import com.lorvibex.ane.utils.IAction;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YandexExtensionTest {
    private AirHost host;
    private FREContext yandex;

    @Before
    public void setUp() throws Exception {
        // The stand-in's setting outlives a test in Robolectric's sandbox.
        InterstitialAd.setPersonClicks(false);
        host = new AirHost();
        yandex = host.context("yandex");
    }

    private static List<String> metrica() {
        // Lines logged under this tag, in the order they were written, across all calls within the
        // test.
        return AirHost.logged("YandexMetrica");
    }

    @Test
    public void initializeMetricaActivatesAndInitializeAdsResolves() {
        // initialize_metrica answers synchronously with true, while initialize_ads answers
        // asynchronously under call id "1".
        assertEquals(true, host.call(yandex, "initialize_metrica", "api-key"));
        assertEquals("activated for " + host.activity.getPackageName(), metrica().get(0));
        host.call(yandex, "initialize_ads", "1");
        assertEquals(Arrays.asList("1$1$1$true"), host.levels("$async_result"));
    }

    @Test
    public void rewardedShowRewardsReportsRevenueAndUnloads() {
        host.call(yandex, "rewarded_load", "1", "R-1");
        assertEquals(true, host.call(yandex, "rewarded_is_loaded", "R-1"));
        host.call(yandex, "rewarded_show", "2", "R-1");
        // Showing unloads the ad, so is_loaded turns false and a second show would fail, as a
        // later test checks.
        assertEquals(false, host.call(yandex, "rewarded_is_loaded", "R-1"));
        assertEquals(Arrays.asList("1$1$1$true", "2$1$1$true"), host.levels("$async_result"));
        assertEquals(Arrays.asList("shown:R-1", "rewarded:R-1"), host.levels("rewarded_ad_status"));
        // One revenue report per show: the amount in micros, the block id as the product, and the
        // payload without revenue or blockId.
        assertEquals(Arrays.asList("revenue 12500 micros USD product R-1 payload {\"currency\":\"USD\"}"), metrica());
    }

    @Test
    public void interstitialShowReportsImpressionAndUnloads() {
        host.call(yandex, "interstitial_load", "1", "I-1");
        assertEquals(true, host.call(yandex, "interstitial_is_loaded", "I-1"));
        host.call(yandex, "interstitial_show", "2", "I-1");
        assertEquals(false, host.call(yandex, "interstitial_is_loaded", "I-1"));
        assertEquals(Arrays.asList("1$1$1$true", "2$1$1$true"), host.levels("$async_result"));
        assertEquals(Arrays.asList("shown:I-1", "impression:I-1"), host.levels("inter_ad_status"));
        // The interstitial impression is reported once to the log.
        assertEquals(1, metrica().size());
    }

    @Test
    public void aClickOnTheShownAdsLeavesAndReturnsBeforeTheShowEnds() {
        // With clicks switched on, each show runs clicked, leftapp and returned before its answer
        // arrives.
        InterstitialAd.setPersonClicks(true);
        host.call(yandex, "rewarded_load", "1", "R-1");
        host.call(yandex, "rewarded_show", "2", "R-1");
        // The interstitial load comes after the rewarded show's answer, so in the list below 2's
        // answer precedes everything for I-1.
        host.call(yandex, "interstitial_load", "3", "I-1");
        host.call(yandex, "interstitial_show", "4", "I-1");
        // A show's answer comes when the ad is dismissed.
        assertEquals(Arrays.asList("$async_result: 1$1$1$true", "rewarded_ad_status: shown:R-1",
                "rewarded_ad_status: rewarded:R-1", "rewarded_ad_status: clicked:R-1", "rewarded_ad_status: leftapp:R-1",
                "rewarded_ad_status: returned:R-1", "$async_result: 2$1$1$true", "$async_result: 3$1$1$true",
                "inter_ad_status: shown:I-1", "inter_ad_status: impression:I-1", "inter_ad_status: clicked:I-1",
                "inter_ad_status: leftapp:I-1", "inter_ad_status: returned:I-1", "$async_result: 4$1$1$true"),
                host.events());
    }

    @Test
    public void loadFailsForEmptyBlockOrIsOverridenAndShowNeedsALoadedAd() {
        // An empty block id is rejected with "invalid block id".
        host.call(yandex, "interstitial_load", "1", "");
        // These two loads go through the runtime directly and are settled together afterwards, so
        // the second load for R-1 starts while the first is pending. The first is answered
        // "overriden" and the second true.
        host.runtime.call(yandex, "rewarded_load", "2", "R-1");
        host.runtime.call(yandex, "rewarded_load", "3", "R-1");
        host.settle();
        host.call(yandex, "rewarded_show", "4", "R-1");
        // Show 4 consumed the only loaded R-1, so show 5 finds none. I-1 was never loaded, because
        // the load for "" failed.
        host.call(yandex, "rewarded_show", "5", "R-1");
        host.call(yandex, "interstitial_show", "6", "I-1");
        assertEquals(Arrays.asList("1$0$0$invalid block id", "2$0$0$overriden", "3$1$1$true",
                "4$1$1$true", "5$0$0$not loaded", "6$0$0$not loaded"), host.levels("$async_result"));
    }

    @Test
    public void sendEventFlushesOnlyChangedProfileKeysAndIdentifySendsNoEvent() {
        // Trace: level and name are held until the event, which flushes them first, so log[0] is
        // the profile and log[1] the event, with 3 logged as 3.0. The next update leaves level
        // unchanged and is not resent; name changes, clan null becomes "clan reset", and t is new.
        // The first $identify sends these without an event, and the second finds nothing changed
        // and logs nothing, leaving 3 lines.
        host.call(yandex, "metrica_update_user", "{\"level\":3,\"name\":\"ann\"}");
        host.call(yandex, "metrica_send_event", "start", "{\"a\":1}");
        host.call(yandex, "metrica_update_user", "{\"level\":3,\"name\":\"bob\",\"clan\":null,\"t\":2.5}");
        host.call(yandex, "metrica_send_event", "$identify", null);
        host.call(yandex, "metrica_send_event", "$identify", null);
        List<String> log = metrica();
        assertEquals(3, log.size());
        assertEquals("event start {\"a\":1}", log.get(1));
        assertEquals(Arrays.asList("level=3.0", "name=ann"), Arrays.asList(sorted(log.get(0))));
        assertEquals(Arrays.asList("clan reset", "name=bob", "t=2.5"), Arrays.asList(sorted(log.get(2))));
    }

    private static String[] sorted(String profile) {
        // Strips "profile [" and "]" and splits on ", " so that keys can be compared without
        // relying on the order they were logged in.
        String[] keys = profile.replaceAll("^profile \\[|\\]$", "").split(", ");
        Arrays.sort(keys);
        return keys;
    }

    @Test
    public void resetUserSendsTheWholeNewProfileAndNullClearsIt() {
        // Trace: a=x is only held. reset_user logs the id, then the whole new profile [b=true],
        // dropping a. The reset with nulls logs "profile id null" and no profile, so the later
        // b=true counts as changed and is sent again on $identify.
        host.call(yandex, "metrica_update_user", "{\"a\":\"x\"}");
        host.call(yandex, "metrica_reset_user", "u1", "{\"b\":true}");
        host.call(yandex, "metrica_reset_user", null, null);
        host.call(yandex, "metrica_update_user", "{\"b\":true}");
        host.call(yandex, "metrica_send_event", "$identify", null);
        assertEquals(Arrays.asList("profile id u1", "profile [b=true]", "profile id null", "profile [b=true]"),
                metrica());
    }

    @Test
    public void impressionPayloadIsFlattenedWithoutBlockIdAndRevenue() {
        // 0.5 EUR becomes 500000 micros, and the top-level blockId B is the product. Nested
        // objects flatten to dotted keys, while revenue and blockId are dropped at every depth,
        // including ad.revenue and ad.blockId. The array ad.ids is kept as it is.
        YandexExtension.GetInstance().reportImpression(new ImpressionData("{\"currency\":\"EUR\",\"revenue\":0.5,"
                + "\"blockId\":\"B\",\"ad\":{\"revenue\":1,\"blockId\":\"C\",\"net\":{\"name\":\"n\"},\"ids\":[1]}}"));
        assertEquals(Arrays.asList("revenue 500000 micros EUR product B payload "
                + "{\"currency\":\"EUR\",\"ad.net.name\":\"n\",\"ad.ids\":[1]}"), metrica());
    }

    @Test
    public void logPurchasesLogsCachedAndQueriedSkusOnce() throws Exception {
        final HashMap<String, SkuDetails> store = new HashMap<>();
        store.put("a", new SkuDetails("{\"productId\":\"a\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        store.put("b", new SkuDetails("{\"productId\":\"b\",\"price_amount_micros\":1500000,\"price_currency_code\":\"RUB\"}"));
        final List<List<String>> queries = new ArrayList<>();
        ISkuProvider provider = new ISkuProvider() {
            @Override
            public SkuDetails get_sku(String sku) {
                // Only "a" is cached, but the query answer hands back the whole store, so b is
                // found there.
                return sku.equals("a") ? store.get(sku) : null;
            }

            @Override
            public void query_sku_async(List<String> skus, IAction<HashMap<String, SkuDetails>> cb) {
                queries.add(skus);
                cb.invoke(store);
            }
        };
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : new String[] {"a", "b", "c", "b"}) {
            purchases.add(new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"o-" + sku + "\"}", "sig"));
        }
        // A purchase without productId yields neither a query entry nor a log line.
        purchases.add(new Purchase("{\"orderId\":\"none\"}", "sig"));
        YandexExtension.GetInstance().logPurchases(purchases, provider);
        // One query with the distinct uncached skus, b and c: a is cached and the repeated b is
        // asked for once.
        assertEquals(Arrays.asList(Arrays.asList("b", "c")), queries);
        List<String> log = metrica();
        // Lines for a, b and b. c is in neither the cache nor the store, so it only logs the
        // failure asserted last.
        assertEquals(3, log.size());
        // 990000 micros USD; the payload carries the source and OrderID, followed by the purchase
        // JSON as the receipt and its signature.
        assertEquals("revenue 990000 micros USD product a payload {\"source\":\"Google Play\",\"OrderID\":\"o-a\"}"
                + " receipt {\"productId\":\"a\",\"orderId\":\"o-a\"} signature sig", log.get(0));
        // Each purchase of b is logged, so its two identical lines repeat.
        assertEquals(log.get(1), log.get(2));
        assertEquals(true, AirHost.logged("LorvibexANE/yandex").contains("Delayed purchase with sku c failed to log - no sku data"));
    }
}
