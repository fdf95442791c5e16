/* Stand-in for AppMetrica's YandexMetrica: each report is written to the Android log under the tag "YandexMetrica". */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yandex.metrica.profile.UserProfile;

public final class YandexMetrica {
    static final String TAG = "YandexMetrica";

    /**
     * The config and its API key are ignored here, whereas AppMetrica activates with that key.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activated for " + context.getPackageName());
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking for " + application.getPackageName());
    }

    public static void reportEvent(String eventName, String jsonValue) {
        Log.i(TAG, "event " + eventName + " " + jsonValue);
    }

    public static void setUserProfileID(String profileID) {
        Log.i(TAG, "profile id " + profileID);
    }

    public static void reportUserProfile(UserProfile profile) {
        Log.i(TAG, "profile " + profile);
    }

    public static void reportRevenue(Revenue revenue) {
        Log.i(TAG, "revenue " + revenue);
    }
}
