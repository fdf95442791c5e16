/* Stand-in for ironSource's integration check: logs whether the permissions the SDK needs are granted. */
package com.ironsource.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class IntegrationHelper {
    /**
     * Checks only two permissions; ironSource's helper also checks adapters and manifest entries.
     */
    public static void validateIntegration(Activity activity) {
        for (String permission : new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }) {
            boolean granted = activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            Log.i("IntegrationHelper", permission + (granted ? " - VERIFIED" : " - MISSING"));
        }
    }
}
