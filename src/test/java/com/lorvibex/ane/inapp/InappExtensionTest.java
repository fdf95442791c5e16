/*
 * Covers the inapp context against a simulated store that holds one coins product, opened before
 * each host is built. Async answers arrive as $async_result events whose level joins the request
 * token, status, format and text with $. answer finds one by token, and json unwraps successful
 * JSON answers. Most tests connect and query coins first, because purchasing before the details
 * are queried fails.
 */
package com.lorvibex.ane.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.android.billingclient.api.PlayStore;
import com.lorvibex.ane.AirHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InappExtensionTest {
    private AirHost host;
    private FREContext inapp;

    @Before
    public void openStore() throws Exception {
        // Opened before the host, so the context created below sees the coins product.
        PlayStore.open("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"A bag of coins\"}");
        host = new AirHost();
        inapp = host.context("inapp");
        // Answers through the token init, which the first test reads back as 1$1$true.
        host.call(inapp, "initialize", "init");
    }

    /** The answer to the request with this token: "status$format$text". */
    private String answer(String token) {
        for (String level : host.levels("$async_result")) {
            if (level.startsWith(token + "$")) {
                // Drops the token and its separator, e.g. init$1$1$true gives 1$1$true; the first
                // match wins, so a reused token returns its oldest answer.
                return level.substring(token.length() + 1);
            }
        }
        return null;
    }

    private JSONObject json(String token) throws Exception {
        String answer = answer(token);
        // 1$1$ marks success with JSON text; substring(4) removes those four characters.
        assertTrue(answer, answer.startsWith("1$1$"));
        return new JSONObject(answer.substring(4));
    }

    private String buyCoins(String token) throws Exception {
        // Without this the store cancels the purchase, as purchaseIsCanceledUnlessThePersonPays
        // shows.
        PlayStore.payNextPurchase();
        host.call(inapp, "purchase", token, "coins");
        return json(token).getJSONArray("purchases").getJSONObject(0).getString("purchase_id");
    }

    @Test
    public void initializeCreatesAClientNotYetConnected() {
        assertEquals("1$1$true", answer("init"));
        assertEquals(false, host.call(inapp, "isConnected"));
    }

    @Test
    public void connectCallsWhileConnectingShareTheConnection() {
        // runtime.call does not settle, so b is sent while a is still connecting; one settle then
        // lets both finish, and both answer true.
        host.runtime.call(inapp, "connect", "a");
        host.runtime.call(inapp, "connect", "b");
        host.settle();
        assertEquals("1$1$true", answer("a"));
        assertEquals("1$1$true", answer("b"));
        assertEquals(true, host.call(inapp, "isConnected"));
        host.call(inapp, "connect", "c");
        assertEquals("1$1$true", answer("c"));
    }

    @Test
    public void jobsBeforeConnectingAnswerNotReady() {
        host.call(inapp, "queryProducts", "1", "coins");
        host.call(inapp, "purchase", "2", "coins");
        host.call(inapp, "consumePurchase", "3", "token");
        host.call(inapp, "queryPurchases", "4");
        for (String token : Arrays.asList("1", "2", "3", "4")) {
            // Each job fails with status 0 and format 0, carrying a plain-text error.
            assertTrue(answer(token), answer(token).startsWith("0$0$") && answer(token).contains("billing client is not ready"));
        }
    }

    @Test
    public void queryProductsAnswersTheKnownIds() throws Exception {
        host.call(inapp, "connect", "c");
        host.call(inapp, "queryProducts", "q", "coins,gems");
        // gems is unknown to the store and left out; price stays in micros, 990000 for $0.99.
        assertEquals("{\"status\":\"ok\",\"products\":[{\"product_id\":\"coins\",\"price_string\":\"$0.99\","
                + "\"currency\":\"USD\",\"price\":990000}]}", json("q").toString());
    }

    @Test
    public void purchaseIsCanceledUnlessThePersonPays() throws Exception {
        host.call(inapp, "connect", "c");
        host.call(inapp, "purchase", "u", "coins");
        assertTrue(answer("u"), answer("u").contains("sku 'coins' not found"));
        host.call(inapp, "queryProducts", "q", "coins");
        host.call(inapp, "purchase", "p", "coins");
        assertEquals("{\"status\":\"user_canceled\",\"error\":\"The person canceled the purchase\"}", json("p").toString());
        String token = buyCoins("b");
        assertEquals("{\"status\":\"ok\",\"purchases\":[{\"product_id\":\"coins\",\"purchase_id\":\"" + token + "\"}]}",
                json("b").toString());
    }

    @Test
    public void aSecondPurchaseCancelsTheFirst() throws Exception {
        host.call(inapp, "connect", "c");
        host.call(inapp, "queryProducts", "q", "coins");
        host.runtime.call(inapp, "purchase", "first", "coins");
        // Sent unsettled, so the second purchase starts while the first is pending. The first
        // answers canceled, and only the second's outcome appears in purchases_update.
        host.runtime.call(inapp, "purchase", "second", "coins");
        host.settle();
        assertEquals("0$0$canceled", answer("first"));
        assertEquals("user_canceled", json("second").getString("status"));
        assertEquals(Arrays.asList("{\"status\":\"user_canceled\",\"error\":\"The person canceled the purchase\"}"),
                host.levels("purchases_update"));
    }

    @Test
    public void queryPurchasesListsOwnedOnesUntilConsumed() throws Exception {
        host.call(inapp, "connect", "c");
        host.call(inapp, "queryProducts", "q", "coins");
        String token = buyCoins("b");
        host.call(inapp, "queryPurchases", "owned");
        assertEquals(json("b").getJSONArray("purchases").toString(), json("owned").getJSONArray("purchases").toString());
        host.call(inapp, "consumePurchase", "consume", token);
        assertEquals("1$1$true", answer("consume"));
        host.call(inapp, "consumePurchase", "again", token);
        // Consuming the same token again fails as item_not_owned, and the owned list is then
        // empty.
        assertEquals("0$0$item_not_owned: Item is not owned by the user", answer("again"));
        host.call(inapp, "queryPurchases", "none");
        assertEquals(0, json("none").getJSONArray("purchases").length());
    }

    @Test
    public void purchasesAreLoggedToFacebookAndYandexWithOrWithoutCachedDetails() throws Exception {
        // Creating facebook and yandex contexts first lets the purchase reach both loggers.
        host.call(host.context("facebook"), "initialize", "1234");
        host.context("yandex");
        host.call(inapp, "connect", "c");
        host.call(inapp, "queryProducts", "q", "coins");
        buyCoins("b");
        // A new context has no details cached: they are queried first, then the purchase is logged.
        FREContext fresh = host.context("inapp");
        host.call(fresh, "initialize", "i");
        host.call(fresh, "connect", "c");
        host.call(fresh, "queryPurchases", "owned");
        List<String> purchases = new ArrayList<>();
        for (String event : AirHost.logged("AppEventsLogger")) {
            if (event.contains("fb_mobile_purchase")) {
                purchases.add(new JSONObject(event).getString("fb_iap_product_id") + " " + new JSONObject(event).getDouble("_valueToSum"));
            }
        }
        // Two purchase events at 990000 micros = 0.99: one from buying, one from the fresh
        // context's owned-purchase query.
        assertEquals(Arrays.asList("coins 0.99", "coins 0.99"), purchases);
        List<String> revenues = AirHost.logged("YandexMetrica");
        assertEquals(revenues.toString(), 2, revenues.size());
        assertTrue(revenues.get(1), revenues.get(1).contains("coins"));
        // Both loggers report the delayed purchase that was logged once its details had been
        // queried.
        assertTrue(AirHost.logged("LorvibexANE/yandex").contains("Delayed purchase with sku coins now logged"));
        assertTrue(AirHost.logged("LorvibexANE/facebook").contains("Delayed purchase with sku coins now logged"));
    }
}
