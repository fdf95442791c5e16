/*
 * Exercises the facebook context through AirHost and Robolectric activities. Every test starts
 * from an initialized, signed-out context. A login takes three steps: the login call starts a
 * LoginActivity, that activity starts a LoginScreenActivity for result, and the screen's result is
 * fed back before settling so the events arrive. Other tests check the token, profile and graph
 * answers for the signed-in account, and the app events recorded under the AppEventsLogger tag for
 * custom events, lifecycle changes and purchases.
 */
package com.lorvibex.ane.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.LoginScreenActivity;
import com.lorvibex.ane.AirHost;
import com.lorvibex.ane.inapp.ISkuProvider;
import com.lorvibex.ane.utils.IAction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookExtensionTest {
    /**
     * Billing details template: product id, price in micros and a fixed EUR currency.
     */
    static final String DETAILS = "{\"productId\":\"%s\",\"price_amount_micros\":%d,\"price_currency_code\":\"EUR\"}";
    /**
     * Account JSON handed to the login screen; its id 42 reappears as the token's uid and in graph
     * answers.
     */
    static final String ANN = "{\"id\":\"42\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}";
    AirHost host;
    FREContext fb;

    @Before
    public void setUp() throws Exception {
        host = new AirHost();
        fb = host.context("facebook");
        host.call(fb, "initialize", "app1");
        // Logging out right after initialize makes each test start without a token, whatever the
        // SDK kept.
        host.call(fb, "logout");
    }

    LoginActivity login(String permissions) {
        host.call(fb, "login", permissions);
        // Takes the intent that the login call started from the host activity, so LoginActivity
        // can be built with it.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).create().get();
    }

    LoginScreenActivity screen(LoginActivity login) {
        // The screen is built from the intent LoginActivity started for result, so its result code
        // and data can be fed back in reply.
        return Robolectric.buildActivity(LoginScreenActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).create().get();
    }

    void reply(LoginActivity login, LoginScreenActivity screen) {
        // Delivering the screen's result completes LoginActivity's request; settle then lets the
        // resulting events arrive.
        shadowOf(login).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.settle();
    }

    void signIn() throws Exception {
        LoginActivity login = login("email,public_profile");
        LoginScreenActivity screen = screen(login);
        // After this sign-in, login_success lists public_profile as granted and email as denied.
        screen.signIn(ANN, "email");
        reply(login, screen);
    }

    @Test
    public void initializeSendsInitOkOnceTheSdkCallsBack() {
        assertEquals(Arrays.asList("ok"), host.levels("init"));
        // The first AppEventsLogger entry is this activation from initialize, which is why later
        // tests read from index 1.
        assertEquals("{\"_eventName\":\"fb_mobile_activate_app\"}", AirHost.logged("AppEventsLogger").get(0));
    }

    @Test
    public void loginGivesTheTokenUntilLogout() throws Exception {
        signIn();
        JSONObject result = new JSONObject(host.levels("login_success").get(0)).getJSONObject("result");
        assertEquals("[\"public_profile\"]", result.getJSONArray("granted").toString());
        assertEquals("[\"email\"]", result.getJSONArray("denied").toString());
        JSONObject token = new JSONObject((String) host.call(fb, "getAccessToken")).getJSONObject("token");
        assertEquals(result.getJSONObject("token").getString("token"), token.getString("token"));
        assertEquals("42", token.getString("uid"));
        assertEquals(false, token.getBoolean("expired"));
        host.call(fb, "logout");
        // After logout the token field is present as JSON null.
        assertEquals("{\"token\":null}", host.call(fb, "getAccessToken"));
    }

    @Test
    public void loginCancelledBackedOutOrFailedSendsItsEvent() throws Exception {
        LoginActivity login = login("email");
        LoginScreenActivity screen = screen(login);
        // Backing out of the screen cancels and finishes LoginActivity; backing out of
        // LoginActivity itself cancels too, giving the two empty cancel levels checked below.
        screen.onBackPressed();
        reply(login, screen);
        assertTrue(login.isFinishing());
        login("email").onBackPressed();
        login = login("email");
        screen = screen(login);
        // A failing screen sends login_exception carrying the message and leaves no token.
        screen.fail("service unreachable");
        reply(login, screen);
        assertEquals(Arrays.asList("", ""), host.levels("login_cancel"));
        assertTrue(host.levels("login_exception").get(0).contains("service unreachable"));
        assertEquals("{\"token\":null}", host.call(fb, "getAccessToken"));
    }

    @Test
    public void requestMyProfileSendsProfileChangedThatGetMyProfileKeeps() throws Exception {
        signIn();
        host.call(fb, "requestMyProfile");
        String profile = "{\"profile\":{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"granted_permissions\":\"public_profile\",\"declined_permissions\":\"email\",\"expired_permissions\":\"\"}}";
        List<String> changes = host.levels("profile_changed");
        // Only the last profile_changed is compared, since others can precede it.
        assertEquals(profile, changes.get(changes.size() - 1));
        assertEquals(profile, host.call(fb, "getMyProfile"));
    }

    @Test
    public void graphAnswersFromTheAccountWithIdsReused() throws Exception {
        signIn();
        // Each call answers request id 1, reused because each request finished before the next
        // began. Each graph level reads id, then 1 or 0 for success, then the JSON body, e.g. 1:0
        // with an OAuthException body for the unknown path.
        assertEquals(1, host.call(fb, "graph", "me/feed", "{\"message\":\"hi\"}", "POST"));
        assertEquals(1, host.call(fb, "graph", "me", "{\"fields\":\"id,first_name\"}", "GET"));
        assertEquals(1, host.call(fb, "graph", "me/friends", "{}", "GET"));
        assertEquals(Arrays.asList("1:1:{\"id\":\"42_1\"}", "1:1:{\"id\":\"42\",\"first_name\":\"Ann\"}",
                "1:0:{\"code\":2500,\"subcode\":-1,\"type\":\"OAuthException\",\"message\":\"Unknown path components: /me/friends\"}"),
                host.levels("graph"));
    }

    @Test
    public void graphWithoutTokenBadMethodOrBadParameterStartsNothing() throws Exception {
        // Without a token nothing starts and the call answers null. Once signed in, a DELETE
        // method or a parameter with a numeric value such as limit 5 also starts nothing.
        assertNull(host.call(fb, "graph", "me", "{}", "GET"));
        signIn();
        assertNull(host.call(fb, "graph", "me", "{}", "DELETE"));
        assertNull(host.call(fb, "graph", "me", "{\"limit\":5}", "GET"));
        assertEquals(0, host.levels("graph").size());
    }

    @Test
    public void sendEventTakesAWholeNumberAsValue() throws Exception {
        host.call(fb, "send_event", "level_up", "{\"value\":5,\"level\":3,\"hard\":true}");
        JSONObject event = new JSONObject(AirHost.logged("AppEventsLogger").get(1));
        assertEquals("level_up", event.get("_eventName"));
        // value 5 becomes the summed value 5.0, the integer level stays 3, and the boolean is
        // logged as the string "true".
        assertEquals(5.0, event.getDouble("_valueToSum"), 0);
        assertEquals(3, event.get("level"));
        assertEquals("true", event.get("hard"));
    }

    @Test
    public void lifecycleDeactivatesAndActivatesWithTheAppId() {
        host.call(fb, "lifecycle", "pause");
        host.call(fb, "lifecycle", "resume");
        // subList(1, 3) skips the initialize activation; both lifecycle events carry the app id
        // given to initialize.
        assertEquals(Arrays.asList("{\"_eventName\":\"fb_mobile_deactivate_app\",\"_appId\":\"app1\"}",
                "{\"_eventName\":\"fb_mobile_activate_app\",\"_appId\":\"app1\"}"), AirHost.logged("AppEventsLogger").subList(1, 3));
    }

    /**
     * Wraps the checked exception so the helper can be called inside the anonymous provider's
     * methods, which declare no throws.
     */
    static SkuDetails details(String sku, int micros) {
        try {
            return new SkuDetails(String.format(DETAILS, sku, micros));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}", "");
    }

    @Test
    public void logPurchasesLogsCachedAndQueriedSkusOnly() throws Exception {
        ((FacebookExtension) fb).log_purchases(Arrays.asList(purchase("gems"), purchase("coins"), purchase("gone")),
                new ISkuProvider() {
                    public SkuDetails get_sku(String sku) {
                        return sku.equals("gems") ? details(sku, 1990000) : null;
                    }

                    public void query_sku_async(List<String> skus, IAction<HashMap<String, SkuDetails>> cb) {
                        assertEquals(Arrays.asList("coins", "gone"), skus);
                        HashMap<String, SkuDetails> found = new HashMap<>();
                        found.put("coins", details("coins", 500000));
                        cb.invoke(found);
                    }
                });
        List<String> events = AirHost.logged("AppEventsLogger");
        assertEquals(3, events.size());
        assertTrue(events.get(1), events.get(1).contains("\"_valueToSum\":1.99") && events.get(1).contains("\"fb_iap_product_id\":\"gems\""));
        assertTrue(events.get(2), events.get(2).contains("\"_valueToSum\":0.5") && events.get(2).contains("\"fb_currency\":\"EUR\""));
    }

    @Test
    public void logPurchaseBeforeTheSdkCallsBackIsOnlyLogged() throws Exception {
        ((FacebookExtension) host.context("facebook")).log_purchase(purchase("gems"), details("gems", 1));
        assertEquals(1, AirHost.logged("AppEventsLogger").size());
    }
}
