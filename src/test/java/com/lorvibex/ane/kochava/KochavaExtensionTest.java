/*
 * Checks that calling initialize on a fresh kochava context through AirHost dispatches exactly one
 * event, "init: ok", and nothing else.
 */
package com.lorvibex.ane.kochava;

import static org.junit.Assert.assertEquals;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KochavaExtensionTest {
    @Test
    public void initializeSendsInitOk() throws Exception {
        AirHost host = new AirHost();
        FREContext kochava = host.context("kochava");
        host.call(kochava, "initialize");
        assertEquals(Arrays.asList("init: ok"), host.events());
    }
}
