/*
 * Checks that the debug context's initialize returns null and sends init ok, and that a native_log
 * message reaches the device log under the LorvibexANE/log tag in a form that get_log returns.
 */
package com.lorvibex.ane.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugExtensionTest {
    @Test
    public void initializeSendsInitOk() throws Exception {
        AirHost host = new AirHost();
        FREContext debug = host.context("debug");
        assertNull(host.call(debug, "initialize"));
        assertEquals(Arrays.asList("init: ok"), host.events());
    }

    @Test
    public void nativeLogReachesTheDeviceLogThatGetLogDumps() throws Exception {
        AirHost host = new AirHost();
        FREContext debug = host.context("debug");
        // nanoTime makes the marker unique, so a match cannot come from earlier log output.
        String marker = "marker " + System.nanoTime();
        host.call(debug, "native_log", marker);
        String log = (String) host.call(debug, "get_log");
        assertTrue(log, log.contains("D/LorvibexANE/log: " + marker + "\n"));
        assertTrue(log, log.contains("about to start logcat"));
    }
}
