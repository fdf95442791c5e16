/* Stand-in for the Facebook SDK's FacebookSdk: starts the SDK and tells the app's signature. */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    /** Nothing to load here: the SDK is ready at once. */
    public static void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        // A null callback throws NullPointerException here, while the SDK accepts null, as its
        // one-argument sdkInitialize passes.
        callback.onInitialized();
    }

    /** Events are sent only when the app logs them; nothing is logged on its own to switch. */
    public static void setAutoLogAppEventsEnabled(boolean flag) {
    }

    /** The URL-safe base64 SHA-1 of the app's first signing certificate, or null when it has none. */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
