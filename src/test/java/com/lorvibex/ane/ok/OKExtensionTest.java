/*
 * Drives the ok extension through AirHost and Robolectric activities. The constructor initializes
 * each test's context, and login starts OKLoginActivity, which starts the service's OkAuthActivity
 * for a result. signIn plays both screens and hands the result back. Every call answers through
 * $async_result levels of the form id$flag$flag$payload: 1$1 on success, or 0$0 with an error
 * text. These arrive in call order, which is why tests index or slice that list.
 */
package com.lorvibex.ane.ok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.android.sdk.OkAuthActivity;

@RunWith(RobolectricTestRunner.class)
public class OKExtensionTest {
    private final AirHost host;
    private final FREContext ok;

    public OKExtensionTest() throws Exception {
        host = new AirHost();
        ok = host.context("ok");
        // Call ID "1" and application ID "512"; the login screen's redirect URI is built from the
        // 512.
        host.call(ok, "initialize", "1", "512", "KEY");
    }

    /** Calls "login" and opens OKLoginActivity with the Intent that it started. */
    private OKLoginActivity openLogin() {
        host.call(ok, "login", "2", "VALUABLE_ACCESS,PHOTO_CONTENT");
        // The started Intent is taken from the host activity's shadow, since Robolectric records
        // starts instead of launching them.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(OKLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OKLoginActivity.class, started).setup().get();
    }

    /** Plays the person on the service's login screen, then hands its result back. */
    private void signIn(int resultCode, Intent data) {
        OKLoginActivity login = openLogin();
        ShadowActivity.IntentForResult screen = shadowOf(login).getNextStartedActivityForResult();
        Activity person = Robolectric.buildActivity(OkAuthActivity.class, screen.intent).setup().get();
        assertEquals("okauth://ok512", screen.intent.getStringExtra("redirect_uri"));
        // The scopes string given to login is split on its commas.
        assertArrayEquals(new String[] {"VALUABLE_ACCESS", "PHOTO_CONTENT"}, screen.intent.getStringArrayExtra("scopes"));
        person.setResult(resultCode, data);
        person.finish();
        // Robolectric does not route results between activities, so the result is delivered to the
        // login activity by hand. settle then lets its answer be dispatched.
        shadowOf(login).receiveResult(screen.intent, resultCode, data);
        host.settle();
        // The login activity closes itself once it has answered.
        assertTrue(login.isFinishing());
    }

    private void signIn() {
        signIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("session_secret_key", "ssk"));
    }

    @Test
    public void initializeAnswersTrue() {
        assertEquals(Arrays.asList("1$1$1$true"), host.levels("$async_result"));
    }

    @Test
    public void getTokenAndRequestBeforeLoginAnswerErrors() {
        host.call(ok, "get_token", "3");
        host.call(ok, "request", "4", "users.getCurrentUser", Arrays.asList());
        assertEquals(Arrays.asList("1$1$1$true", "3$0$0$no valid token", "4$0$0$no valid token"),
                host.levels("$async_result"));
    }

    @Test
    public void loginAnswersTheTokenThatGetTokenThenAnswers() {
        signIn();
        host.call(ok, "get_token", "3");
        // Both login and get_token answer the token as a JSON object of the two extras from the
        // auth result.
        String token = "{\"access_token\":\"tok\",\"session_secret_key\":\"ssk\"}";
        assertEquals(Arrays.asList("1$1$1$true", "2$1$1$" + token, "3$1$1$" + token), host.levels("$async_result"));
    }

    @Test
    public void loginErrorAnswersTheServiceText() {
        signIn(Activity.RESULT_CANCELED, new Intent().putExtra("error", "access denied"));
        host.call(ok, "get_token", "3");
        assertEquals(Arrays.asList("1$1$1$true", "2$0$0$access denied", "3$0$0$no valid token"),
                host.levels("$async_result"));
    }

    @Test
    public void backOnTheLoginActivityAnswersCanceled() {
        OKLoginActivity login = openLogin();
        // Back with no sign-in answers "canceled" and closes the screen.
        login.onBackPressed();
        host.settle();
        assertTrue(login.isFinishing());
        assertEquals(Arrays.asList("1$1$1$true", "2$0$0$canceled"), host.levels("$async_result"));
    }

    @Test
    public void requestAnswersFromTheMethodAndItsParametersTheLaterPairWinning() throws Exception {
        signIn();
        host.call(ok, "request", "3", "users.getInfo",
                Arrays.asList(Arrays.asList("fields", "uid"), Arrays.asList("fields", "name"), Arrays.asList("uids", "7")));
        // Index 2 skips the initialize and login answers.
        String level = host.levels("$async_result").get(2);
        assertTrue(level, level.startsWith("3$1$1$"));
        // substring(6) drops the six-character prefix "3$1$1$".
        JSONObject answer = new JSONObject(level.substring(6));
        assertEquals("users.getInfo", answer.getString("method"));
        assertEquals("512", answer.getString("application_id"));
        JSONObject params = answer.getJSONObject("params");
        // "fields" is sent twice and only the later value, name, survives, so two parameters
        // remain.
        assertEquals(2, params.length());
        assertEquals("name", params.getString("fields"));
        assertEquals("7", params.getString("uids"));
    }

    @Test
    public void logoutAnswersTrueAndDropsTheToken() {
        signIn();
        // logout answers synchronously, and after it the token is gone for both calls.
        assertEquals(true, host.call(ok, "logout"));
        host.call(ok, "get_token", "3");
        host.call(ok, "request", "4", "users.getCurrentUser", Arrays.asList());
        assertEquals(Arrays.asList("3$0$0$no valid token", "4$0$0$no valid token"),
                host.levels("$async_result").subList(2, 4));
    }
}
