/*
 * Tests the firebase context: initialize, token queries answered as token_ok or token_error, the
 * messaging service forwarding a token as new_token, and calls made before initialize that are
 * only logged. Before each test, the static instance fields of FirebaseApp and the extension are
 * reset by reflection and the push service is marked reachable; then a fresh host and context are
 * built.
 */
package com.lorvibex.ane.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvibex.ane.AirHost;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseExtensionTest {
    private AirHost host;
    private FREContext firebase;

    @Before
    public void freshProcess() throws Exception {
        // Static state outlives a test in Robolectric's sandbox: start each as a new process.
        clear(FirebaseApp.class, "instance");
        clear(FirebaseExtension.class, "ActiveInstance");
        FirebaseMessaging.setPushServiceReachable(true);
        host = new AirHost();
        firebase = host.context("firebase");
    }

    /**
     * Nulls a private static field; a wrong name fails setup with NoSuchFieldException.
     */
    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private boolean logged(String tag, String text) {
        for (String message : AirHost.logged(tag)) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initializeSendsInitOk() {
        host.call(firebase, "initialize");
        assertEquals(Arrays.asList("init: ok"), host.events());
    }

    @Test
    public void queryTokenGivesTheKeptTokenWhichTheServiceForwardsAsNew() {
        host.call(firebase, "initialize");
        host.call(firebase, "query_token");
        host.call(firebase, "query_token");
        String token = host.levels("token_ok").get(0);
        // Both queries answer the same token rather than a new one each time.
        assertEquals(Arrays.asList(token, token), host.levels("token_ok"));

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        // Only one service start was recorded across both queries.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(FirebaseMessagingServiceListener.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // Running the started service and settling makes it forward the same token to the context
        // as new_token.
        Robolectric.buildService(FirebaseMessagingServiceListener.class, started).create().startCommand(0, 1);
        host.settle();
        assertEquals(Arrays.asList(token), host.levels("new_token"));
    }

    @Test
    public void queryTokenFailsWhileThePushServiceIsUnreachable() {
        host.call(firebase, "initialize");
        FirebaseMessaging.setPushServiceReachable(false);
        host.call(firebase, "query_token");
        assertEquals(Collections.emptyList(), host.levels("token_ok"));
        assertTrue(host.levels("token_error").get(0).contains("SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void queryTokenBeforeInitializeIsOnlyLogged() {
        host.call(firebase, "query_token");
        assertEquals(Collections.emptyList(), host.events());
        // The throw is caught by the function wrapper and logged under the context's tag, so no
        // event reaches the app.
        assertTrue(logged("LorvibexANE/firebase", "exception in query_token"));
    }

    @Test
    public void tokenBeforeAnyInitializeIsOnlyLogged() {
        // The service receives a token while no context is active; it is only logged, and a later
        // initialize still sends just init ok.
        Robolectric.buildService(FirebaseMessagingServiceListener.class).create().get().onNewToken("early");
        host.call(firebase, "initialize");
        assertEquals(Arrays.asList("init: ok"), host.events());
        assertTrue(logged("firebase", "Got new messaging token early"));
    }
}
