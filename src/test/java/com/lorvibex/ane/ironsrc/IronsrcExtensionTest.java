/*
 * Drives the ironsrc extension context through AirHost as AIR would: it calls functions by name,
 * then checks return values, dispatched events and the Android log. Each test starts from a wiped
 * IronSource static state and a new host, so the SDK behaves as in a fresh process. Events come
 * back as "code: level" strings from host.events(), or as bare levels for one code from
 * host.levels(code). Ad listeners are registered by initialize, so tests that show ads before it
 * register the extension by hand.
 */
package com.lorvibex.ane.ironsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.lorvibex.ane.AirHost;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IronsrcExtensionTest {
    private AirHost host;
    private FREContext ironsrc;

    @Before
    public void freshProcess() throws Exception {
        // The SDK's static state outlives a test in Robolectric's sandbox: start each as a new process.
        for (Field field : IronSource.class.getDeclaredFields()) {
            // Only static, non-final fields are reset, since static finals cannot be reassigned
            // through reflection; booleans get false and every other type gets null.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        // The host and context are made after the reset, so nothing the new context sets up is
        // wiped.
        host = new AirHost();
        ironsrc = host.context("ironsrc");
    }

    /**
     * Joins Robolectric's captured log into "tag: msg" lines. The result is both searched and used
     * as the failure message of the log assertions.
     */
    private String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            text.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void initializeSendsInitOkThenARewardedVideoIsAvailable() {
        // Before initialize no video is available. Initialize then sends exactly these two events,
        // in this order.
        assertEquals(false, host.call(ironsrc, "is_rewarded_video_available"));
        host.call(ironsrc, "initialize", "app-key");
        assertEquals(Arrays.asList("init: ok", "rewarded_avail: true"), host.events());
        assertEquals(true, host.call(ironsrc, "is_rewarded_video_available"));
    }

    @Test
    public void getGaidIsTheDevicesAdvertisingId() {
        String id = AdvertisingIdClient.getAdvertisingIdInfo(host.activity).getId();
        assertEquals(id, host.call(ironsrc, "get_gaid"));
    }

    @Test
    public void cappingIsWhatTheHostSets() {
        IronSource.setPlacementCapped(IronSource.AD_UNIT.INTERSTITIAL, true);
        assertEquals(false, host.call(ironsrc, "is_rewarded_video_capped"));
        assertEquals(true, host.call(ironsrc, "is_interstitial_capped"));
        IronSource.setPlacementCapped(IronSource.AD_UNIT.REWARDED_VIDEO, true);
        assertEquals(true, host.call(ironsrc, "is_rewarded_video_capped"));
    }

    @Test
    public void showRewardedVideoPlaysItOrFailsWithNone() {
        // Set by hand because the first show comes before initialize. The failure must still reach
        // the extension as a rewarded_error event with code 2.
        IronSource.setRewardedVideoListener((IronsrcExtension) ironsrc);
        host.call(ironsrc, "show_rewarded_video");
        assertEquals(Arrays.asList("rewarded_error: 2 : no rewarded video to show"), host.events());
        host.call(ironsrc, "initialize", "app-key");
        host.call(ironsrc, "show_rewarded_video");
        assertEquals(Arrays.asList("ad_opened", "ad_started", "ad_ended", "rewarded", "ad_closed"),
                host.levels("rewarded_event"));
    }

    @Test
    public void interstitialLoadsAfterInitAndShowsOnce() {
        IronSource.setInterstitialListener((IronsrcExtension) ironsrc);
        host.call(ironsrc, "load_interstitial");
        // Loading before initialize fails at once with code 1 and leaves nothing ready.
        assertEquals(Arrays.asList("1 : interstitial not initialized"), host.levels("interstitial_load_failed"));
        assertEquals(false, host.call(ironsrc, "is_interstitial_ready"));

        host.call(ironsrc, "initialize", "app-key");
        host.call(ironsrc, "load_interstitial");
        assertEquals(true, host.call(ironsrc, "is_interstitial_ready"));
        host.call(ironsrc, "show_interstitial");
        // A shown interstitial is used up: ready turns false, and the second show fails with code
        // 2 instead of replaying the events.
        assertEquals(false, host.call(ironsrc, "is_interstitial_ready"));
        host.call(ironsrc, "show_interstitial");
        assertEquals(Arrays.asList("ready", "opened", "show_success", "closed"), host.levels("interstitial_event"));
        assertEquals(Arrays.asList("2 : no interstitial ready"), host.levels("interstitial_show_failed"));
    }

    @Test
    public void aClickOnTheShownAdsComesBeforeTheirClose() {
        // With clicks on, each shown ad reports clicked after its other events and just before its
        // close.
        IronSource.setPersonClicks(true);
        host.call(ironsrc, "initialize", "app-key");
        host.call(ironsrc, "show_rewarded_video");
        host.call(ironsrc, "load_interstitial");
        host.call(ironsrc, "show_interstitial");
        assertEquals(Arrays.asList("ad_opened", "ad_started", "ad_ended", "rewarded", "clicked", "ad_closed"),
                host.levels("rewarded_event"));
        assertEquals(Arrays.asList("ready", "opened", "show_success", "clicked", "closed"), host.levels("interstitial_event"));
    }

    @Test
    public void verifyLogsTheChecks() {
        host.call(ironsrc, "verify");
        // Passing the whole log as the message makes a failed check print everything that was
        // logged.
        assertTrue(log(), log().contains("IntegrationHelper: android.permission.INTERNET - "));
    }

    @Test
    public void lifecyclePassesPauseAndResumeAndIgnoresOthers() {
        host.call(ironsrc, "lifecycle", "pause");
        host.call(ironsrc, "lifecycle", "resume");
        // stop is not forwarded: only onPause and onResume are looked for, and no lifecycle call
        // sends an event.
        host.call(ironsrc, "lifecycle", "stop");
        assertTrue(log(), log().contains("IronSource: onPause"));
        assertTrue(log(), log().contains("IronSource: onResume"));
        assertEquals(Collections.emptyList(), host.events());
    }
}
