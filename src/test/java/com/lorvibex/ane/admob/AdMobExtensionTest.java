/*
 * Drives the admob context through AirHost. It checks initialization events and logs, that calls
 * missing their arguments do nothing, and that the test-device line is logged only while test mode
 * is on. It also covers rewarded-video caching, one-shot showing, and that pause holds callbacks
 * until resume while exit discards the loaded ad. Each test builds its own host, so events start
 * empty.
 */
package com.lorvibex.ane.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobExtensionTest {
    private AirHost host;

    // MD5 of this ANDROID_ID is 4032af8d61035123906e58e067140cc5: the bytes 03 and 0c are below 0x10.
    private FREContext initialized() throws Exception {
        host = new AirHost();
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        FREContext admob = host.context("admob");
        host.call(admob, "initialize", "ca-app-pub-1~2");
        return admob;
    }

    @Test
    public void initializePassesTheAppIdAndSendsInitOk() throws Exception {
        initialized();
        assertEquals(Arrays.asList("init: ok"), host.events());
        assertEquals(Arrays.asList("Initialized for application ca-app-pub-1~2"), AirHost.logged("Ads"));
    }

    @Test
    public void missingArgumentsAreIgnored() throws Exception {
        host = new AirHost();
        FREContext admob = host.context("admob");
        host.call(admob, "initialize");
        host.call(admob, "cacheRewardedVideo");
        // Neither call raises any event, not even an error, when its argument is absent.
        assertEquals(Collections.emptyList(), host.events());
    }

    @Test
    public void testModeNamesThisDeviceSoATestAdIsServed() throws Exception {
        FREContext admob = initialized();
        host.call(admob, "setTestMode", true);
        host.call(admob, "cacheRewardedVideo", "unit");
        assertTrue(AirHost.logged("Ads").toString(), AirHost.logged("Ads").contains("This request is sent from a test device: serving a test ad for unit"));
        host.call(admob, "setTestMode", false);
        host.call(admob, "cacheRewardedVideo", "other");
        // Two lines are the initialize line and the one test-device line: with test mode off,
        // loading the other unit added no test-device message.
        assertEquals(2, AirHost.logged("Ads").size());
    }

    @Test
    public void cacheLoadsTheAdOrReportsAnEmptyUnit() throws Exception {
        FREContext admob = initialized();
        assertEquals(false, host.call(admob, "isRewardedVideoReady"));
        host.call(admob, "cacheRewardedVideo", "");
        // An empty unit id is reported as rewarded_error with level 1 and leaves nothing ready.
        assertEquals(Arrays.asList("1"), host.levels("rewarded_error"));
        assertEquals(false, host.call(admob, "isRewardedVideoReady"));
        host.call(admob, "cacheRewardedVideo", "unit");
        assertEquals(Arrays.asList("ad_loaded"), host.levels("rewarded_event"));
        assertEquals(true, host.call(admob, "isRewardedVideoReady"));
    }

    @Test
    public void showPlaysOnlyALoadedAdOnce() throws Exception {
        FREContext admob = initialized();
        assertEquals(false, host.call(admob, "showRewardedVideo"));
        host.call(admob, "cacheRewardedVideo", "unit");
        assertEquals(true, host.call(admob, "showRewardedVideo"));
        // One show runs the whole sequence from load to close and spends the ad, so a second show
        // answers false without loading again.
        assertEquals(Arrays.asList("ad_loaded", "ad_opened", "ad_started", "rewarded", "ad_completed", "ad_closed"),
                host.levels("rewarded_event"));
        assertEquals(false, host.call(admob, "isRewardedVideoReady"));
        assertEquals(false, host.call(admob, "showRewardedVideo"));
    }

    @Test
    public void lifecycleHoldsCallbacksWhilePausedAndExitDropsTheAd() throws Exception {
        FREContext admob = initialized();
        host.call(admob, "lifecycle", "pause");
        host.call(admob, "cacheRewardedVideo", "unit");
        // While paused, the load callback is held back, so no event has arrived even after
        // settling.
        assertEquals(Collections.emptyList(), host.levels("rewarded_event"));
        host.call(admob, "lifecycle", "resume");
        assertEquals(Arrays.asList("ad_loaded"), host.levels("rewarded_event"));
        host.call(admob, "lifecycle", "exit");
        // exit drops the loaded ad, so the context reports not ready afterwards.
        assertEquals(false, host.call(admob, "isRewardedVideoReady"));
    }
}
