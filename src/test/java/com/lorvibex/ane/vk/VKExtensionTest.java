/*
 * Drives the VK extension context through the AirHost harness under Robolectric. Calls go in by
 * function name with a call id, and asynchronous answers come back as $async_result levels shaped
 * like id$1$1$payload on success and id$0$0$payload on failure. Login spans two activities: login
 * starts VKLoginActivity, which starts the service's VKAuthActivity for a result, and the test
 * closes that screen and hands its result back. Most tests must call initialize first; signIn
 * chains initialize, login, the answer and get_token for tests that only need a signed-in user.
 */
package com.lorvibex.ane.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAuthActivity;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VKExtensionTest {
    private AirHost host;
    private FREContext vk;

    @Before
    public void setUp() throws Exception {
        host = new AirHost();
        vk = host.context("vk");
    }

    private void initialize() {
        // "1" is the call id, and it reappears at the front of the answer, as in "1$1$1$true".
        host.call(vk, "initialize", "1");
    }

    /** Calls login and opens the VKLoginActivity that it starts. */
    private VKLoginActivity login(String permissions) {
        host.call(vk, "login", "2", permissions);
        // The next started intent is the one login launched from the host's Activity. setup takes
        // the built VKLoginActivity through create, start and resume.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        return Robolectric.buildActivity(VKLoginActivity.class, intent).setup().get();
    }

    /** Opens the service's login screen that the login activity started for a result. */
    private VKAuthActivity screen(VKLoginActivity login) {
        // The intent is only peeked because answer later takes it with
        // getNextStartedActivityForResult, which pairs the result with this request.
        Intent intent = shadowOf(login).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VKAuthActivity.class, intent).setup().get();
    }

    /** Hands the closed screen's result back to the login activity. */
    private void answer(VKLoginActivity login, VKAuthActivity screen) {
        ShadowActivity closed = shadowOf(screen);
        // The screen must already have finished, so that its result code and intent are final.
        assertTrue(screen.isFinishing());
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                closed.getResultCode(), closed.getResultIntent());
        host.settle();
        // The login activity is expected to close itself once it has passed the result on.
        assertTrue(login.isFinishing());
    }

    /**
     * Returns get_token's answer, which the tests parse as the token's JSON. Because this
     * initializes again, a caller that already ran initialize finds the login answer at level
     * index 2 rather than 1.
     */
    private String signIn(int userId) {
        initialize();
        VKLoginActivity login = login("user_friends");
        VKAuthActivity screen = screen(login);
        screen.signIn(userId);
        answer(login, screen);
        return (String) host.call(vk, "get_token");
    }

    @Test
    public void initializeLogsFingerprintsAndResolvesTrue() {
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
                .signatures = new Signature[] {new Signature("abc".getBytes())};
        initialize();
        // Exactly one status event is expected: initialize's true answer, shown as "code: level".
        assertEquals(Arrays.asList("$async_result: 1$1$1$true"), host.events());
        assertTrue(AirHost.logged("LorvibexANE/vk").contains("Found fingerprint: A9993E364706816ABA3E25717850C26C9CD0D89D"));
    }

    @Test
    public void loginAsksForTheMappedScopesAndResolvesTheToken() throws Exception {
        initialize();
        VKLoginActivity login = login("user_friends,post,email");
        VKAuthActivity screen = screen(login);
        // Scopes map one by one: user_friends becomes friends and post becomes wall, while email
        // adds no scope. So "user_friends,post,email" gives "friends,wall".
        assertEquals("friends,wall", screen.getIntent().getStringExtra(VKAuthActivity.SCOPE));
        screen.signIn(7);
        answer(login, screen);
        // Index 0 holds initialize's answer and index 1 holds login's. Stripping the "2$1$1$"
        // prefix leaves JSON with a token object.
        JSONObject token = new JSONObject(host.levels("$async_result").get(1).substring("2$1$1$".length())).getJSONObject("token");
        assertEquals(7, token.getInt("uid"));
        assertEquals(32, token.getString("token").length());
    }

    @Test
    public void loginErrorResolvesTheErrorCode() {
        initialize();
        VKLoginActivity login = login("post");
        VKAuthActivity screen = screen(login);
        // The refusal code 3 comes back as the failure payload "ErrorCode 3".
        screen.refuse(3);
        answer(login, screen);
        assertEquals("2$0$0$ErrorCode 3", host.levels("$async_result").get(1));
    }

    @Test
    public void closingTheScreenOrGoingBackCancels() {
        initialize();
        VKLoginActivity login = login("post");
        VKAuthActivity screen = screen(login);
        // Closing the screen without a result, and later pressing back on the login activity, both
        // cancel. They are told apart only by case: "Canceled" versus "canceled" in the expected
        // list.
        screen.finish();
        answer(login, screen);
        login = login("post");
        login.onBackPressed();
        host.settle();
        assertTrue(login.isFinishing());
        assertEquals(Arrays.asList("1$1$1$true", "2$0$0$Canceled", "2$0$0$canceled"), host.levels("$async_result"));
    }

    @Test
    public void getTokenGivesNullThenTheSignedInToken() throws Exception {
        initialize();
        // Without a token, get_token answers the string "null", not a Java null.
        assertEquals("null", host.call(vk, "get_token"));
        JSONObject token = new JSONObject(signIn(12));
        assertEquals(12, token.getInt("uid"));
        // Index 2 because signIn runs initialize a second time, so the levels are [1$1$1$true,
        // 1$1$1$true, 2$1$1$…]. The token from get_token must equal the one that login resolved.
        assertEquals(new JSONObject(host.levels("$async_result").get(2).substring("2$1$1$".length())).getJSONObject("token").toString(), token.toString());
    }

    @Test
    public void logoutForgetsTheToken() {
        signIn(5);
        host.call(vk, "logout");
        assertEquals("null", host.call(vk, "get_token"));
    }

    @Test
    public void requestSendsTheMethodWithItsArguments() throws Exception {
        signIn(5);
        // Arguments go as a list of key and value pairs. The echoed args object is compared as
        // text, so its keys must stay in the given order.
        host.call(vk, "request", "3", "wall.post", Arrays.asList(Arrays.asList("owner_id", "5"), Arrays.asList("message", "hi")));
        String level = host.levels("$async_result").get(2);
        assertTrue(level, level.startsWith("3$1$1$"));
        // Six characters is the length of the "3$1$1$" prefix.
        JSONObject response = new JSONObject(level.substring(6)).getJSONObject("response");
        assertEquals("wall.post", response.getString("method"));
        assertEquals("{\"owner_id\":\"5\",\"message\":\"hi\"}", response.getJSONObject("args").toString());
    }

    @Test
    public void requestWithoutTokenFailsWithTheAuthorizationError() {
        initialize();
        host.call(vk, "request", "3", "wall.get", Arrays.asList());
        String level = host.levels("$async_result").get(1);
        // The failure payload starts with the exception's class name, followed by the service's
        // error 5 message.
        assertTrue(level, level.startsWith("3$0$0$" + VKApiExecutionException.class.getName() + ": error 5: User authorization failed"));
    }

    @Test
    public void userCommandGivesTheSignedInUser() {
        signIn(42);
        final List<VKUser> users = new ArrayList<>();
        // Runs the user command through VK directly instead of through the context. fail throws so
        // that an error fails the test rather than leaving users empty.
        VK.execute(new VKUserCommand(), new VKApiCallback<VKUser>() {
            @Override
            public void success(VKUser user) {
                users.add(user);
            }

            @Override
            public void fail(VKApiExecutionException error) {
                throw new AssertionError(error);
            }
        });
        // The callback fires only once the host settles; before that, users.get(0) would throw.
        host.settle();
        assertEquals("42", users.get(0).uid);
        assertEquals("", users.get(0).first_name);
    }

    @Test
    public void userParserReadsThePhotoFieldThatTheCommandAsksFor() throws Exception {
        // The parser takes photo from the photo_200 field of the first response element.
        assertEquals("p.jpg", new VKUserCommandResponseParser().parse("{\"response\":[{\"id\":1,\"photo_200\":\"p.jpg\"}]}").photo);
    }

    @Test(expected = VKApiIllegalResponseException.class)
    public void userParserRejectsAnEmptyResponse() throws Exception {
        // An empty response array has no user to read, so parsing throws
        // VKApiIllegalResponseException.
        new VKUserCommandResponseParser().parse("{\"response\":[]}");
    }
}
