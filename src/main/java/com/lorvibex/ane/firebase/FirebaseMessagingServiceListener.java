/*
 * Receives Firebase token refreshes and passes each one to the active Firebase extension. When
 * "initialize" has not run yet, the token only reaches the system log.
 */
package com.lorvibex.ane.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseMessagingServiceListener extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.w("firebase", "Got new messaging token " + token);
        FirebaseExtension instance = FirebaseExtension.GetInstance();
        if (instance != null) {
            instance.onNewToken(token);
        }
    }
}
