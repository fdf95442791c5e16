/*
 * Drives the support extension through AirHost: advertising ID, asset loading, image decoding,
 * files path, screen wake, sharing, store review and the in-app update flow. Loads are two-step:
 * load_* dispatches a JSON result with the request ID, then get_* hands the data out once. For
 * updates, AppUpdateManager.offerUpdate sets the version code, priority and total bytes that
 * check_updates reports. answer() clicks a button on the prompt the extension started.
 */
package com.lorvibex.ane.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowManager;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.UpdatePromptActivity;
import com.lorvibex.ane.AirHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportExtensionTest {
    private final AirHost host;
    private final FREContext support;

    public SupportExtensionTest() throws Exception {
        host = new AirHost();
        support = host.context("support");
    }

    @Test
    public void initializeAndTheAdvertisingIdKeptAcrossQueries() {
        host.call(support, "initialize");
        host.call(support, "query_adid");
        host.call(support, "query_adid");
        String adid = host.levels("adid").get(0);
        // The ID is 36 characters. All three events carry the same one, so it is kept rather than
        // fetched again.
        assertEquals(36, adid.length());
        assertEquals(Arrays.asList("init: ok", "adid: " + adid, "adid: " + adid), host.events());
    }

    @Test
    public void fileDataIsFetchedOnceAndAMissingAssetIsAnError() {
        host.call(support, "load_file", 1, "hello.txt");
        host.call(support, "load_file", 2, "missing.txt");
        // 15 is the byte length of "hello, support\n".
        assertEquals("{\"id\":1,\"length\":15}", host.levels("load_file_result").get(0));
        assertTrue(host.levels("load_file_result").get(1).startsWith("{\"id\":2,\"error\":"));
        assertArrayEquals("hello, support\n".getBytes(), (byte[]) host.call(support, "get_file_data", 1));
        // Data is handed out once: a second fetch returns null, and so does a fetch for the failed
        // load.
        assertNull(host.call(support, "get_file_data", 1));
        assertNull(host.call(support, "get_file_data", 2));
    }

    @Test
    public void imagePixelsComeWithChannelsSwappedAndAreFetchedOnce() throws Exception {
        host.call(support, "load_webp", 3, "pixels.png");
        assertEquals("{\"id\":3}", host.levels("load_webp_result").get(0));
        FREBitmapData bitmap = (FREBitmapData) host.call(support, "get_webp_bitmap", 3);
        assertEquals(2, bitmap.width);
        assertEquals(1, bitmap.height);
        bitmap.acquire();
        // Known pixels #112233 and #445566, opaque. A device copies ARGB_8888 out as R,G,B,A (so
        // AIR gets B,G,R,A) but Robolectric in another order (robolectric issue 8372), so the
        // expected bytes are the platform's own with bytes 0 and 2 of each pixel traded.
        ByteBuffer platform = ByteBuffer.allocate(8);
        // The platform's own copy of the same asset: 2 pixels of 4 bytes, hence 8 bytes.
        BitmapFactory.decodeStream(host.activity.getAssets().open("pixels.png")).copyPixelsToBuffer(platform);
        byte[] p = platform.array();
        byte[] sorted = p.clone();
        Arrays.sort(sorted);
        // Sorting checks that the copy holds both opaque alphas and the six colour bytes, whatever
        // its order.
        assertArrayEquals(new byte[] {-1, -1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, sorted);
        // Expected: within each 4-byte pixel, bytes 0 and 2 are swapped and bytes 1 and 3 kept.
        assertArrayEquals(new byte[] {p[2], p[1], p[0], p[3], p[6], p[5], p[4], p[7]}, bitmap.getBits().array());
        assertNull(host.call(support, "get_webp_bitmap", 3));
    }

    @Test
    public void filesPathAndKeepAwake() {
        assertEquals(host.activity.getFilesDir().toString(), host.call(support, "get_files_path"));
        // The flag is set and then cleared on the activity's window.
        host.call(support, "set_keep_awake", true);
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.call(support, "set_keep_awake", false);
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void shareShowsTheTitledChooserOfTheFileAndAnUnknownAuthorityStartsNothing() throws Exception {
        File file = new File(host.activity.getFilesDir(), "shot.png");
        new FileOutputStream(file).close();
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = chooser.activityInfo.name = "android.chooser";
        // Registers an activity for ACTION_CHOOSER so the chooser Intent resolves in the shadow
        // package manager.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        String authority = "com.lorvibex.ane.meduzikane.fileprovider";
        // An authority other than the app's file provider starts nothing.
        host.call(support, "share", "Share photo", "S", "text", file.getPath(), "image/png", "other.authority");
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.call(support, "share", "Share photo", "S", "text", file.getPath(), "image/png", authority);
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("Share photo", started.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the read grant, so the receiving app can open the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // A file under getFilesDir() maps to the files path segment of the provider's content URI.
        assertEquals(Uri.parse("content://" + authority + "/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("S", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openReviewOpensTheStorePage() {
        host.call(support, "open_review", "com.example.game");
        // The package name given becomes the id of a market details URI.
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(host.activity).getNextStartedActivity().getData());
    }

    @Test
    public void checkUpdatesReportsTheOfferedVersion() {
        // offerUpdate takes version code, priority and total bytes. Version 0 reports
        // not_available, with neither update type allowed.
        AppUpdateManager.offerUpdate(0, 0, 0);
        host.call(support, "check_updates", "a");
        AppUpdateManager.offerUpdate(42, 3, 1000);
        host.call(support, "check_updates", "b");
        assertEquals(Arrays.asList(
                "a$1$1${\"update_available\":\"not_available\",\"immediate\":false,\"flexible\":false,\"versionCode\":0,\"priority\":0}",
                "b$1$1${\"update_available\":\"available\",\"immediate\":true,\"flexible\":true,\"versionCode\":42,\"priority\":3}"),
                host.levels("$async_result"));
    }

    @Test
    public void flexibleUpdateDownloadsThenRestartInstallsOnce() {
        AppUpdateManager.offerUpdate(42, 0, 1000);
        host.call(support, "check_updates", "c");
        // A restart before any download answers an error; it is the result at index 1, after the
        // check.
        host.call(support, "update_restart", "r0");
        host.call(support, "request_update", "u", "flexible");
        // button1 accepts the prompt, and the flexible download runs through pending, downloading
        // and downloaded.
        answer(android.R.id.button1);
        // The restart now installs, adding installing and installed; each status event appears
        // once.
        host.call(support, "update_restart", "r1");
        assertEquals(Arrays.asList("{\"status_code\":\"pending\"}",
                "{\"bytes_downloaded\":1000,\"bytes_total\":1000,\"status_code\":\"downloading\"}",
                "{\"status_code\":\"downloaded\"}", "{\"status_code\":\"installing\"}", "{\"status_code\":\"installed\"}"),
                host.levels("update_status"));
        assertTrue(host.levels("$async_result").toString(), host.levels("$async_result").get(1).startsWith("r0$0$0$"));
        assertEquals(Arrays.asList("u$1$1$true", "r1$1$1$true"), host.levels("$async_result").subList(2, 4));
    }

    @Test
    public void declinedImmediateUpdateAndRequestsWithABadTypeOrWithoutACheck() {
        AppUpdateManager.offerUpdate(42, 0, 1000);
        host.call(support, "check_updates", "c");
        // A type other than flexible or immediate answers an error.
        host.call(support, "request_update", "bad", "sideways");
        host.call(support, "request_update", "u", "immediate");
        // Declining is not an error: the answer succeeds with payload false, and no status event
        // is sent.
        answer(android.R.id.button2);
        // A second request with no new check_updates in between answers an error.
        host.call(support, "request_update", "again", "immediate");
        assertTrue(host.levels("$async_result").get(1).startsWith("bad$0$0$"));
        assertEquals("u$1$1$false", host.levels("$async_result").get(2));
        assertTrue(host.levels("$async_result").get(3).startsWith("again$0$0$"));
        assertEquals(Arrays.asList(), host.levels("update_status"));
    }

    /**
     * Opens the prompt Intent the extension started, clicks the given button, and settles so its
     * answer is dispatched.
     */
    private void answer(int button) {
        Intent prompt = shadowOf(host.activity).getNextStartedActivity();
        Robolectric.buildActivity(UpdatePromptActivity.class, prompt).setup().get().findViewById(button).performClick();
        host.settle();
    }
}
