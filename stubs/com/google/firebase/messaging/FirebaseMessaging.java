/*
 * Stand-in for Firebase Cloud Messaging: the install's token, made once, kept in the app's
 * preferences and handed to the app's MESSAGING_EVENT service as new; no token while the push
 * service can't be reached.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static boolean reachable = true;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The stand-in's setting: whether the push service answers. */
    public static void setPushServiceReachable(boolean value) {
        reachable = value;
    }

    /**
     * A new object per call, where Firebase returns one shared instance.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        if (!reachable) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        // The token is a local random UUID, kept until the preferences are cleared, with no
        // refresh from a server.
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            context.startService(new Intent(FirebaseMessagingService.ACTION)
                    .setPackage(context.getPackageName()).putExtra("token", token));
        }
        return Tasks.forResult(token);
    }
}
