/* Stand-in for the Facebook SDK's AppEventsLogger: writes each event it would send to the Android log (tag "AppEventsLogger") as JSON. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        activateApp(application, null);
    }

    public static void activateApp(Application application, String applicationId) {
        send(applicationId, "fb_mobile_activate_app", null, new Bundle());
    }

    public static void deactivateApp(Application application, String applicationId) {
        send(applicationId, "fb_mobile_deactivate_app", null, new Bundle());
    }

    public void logEvent(String eventName, Bundle parameters) {
        send(null, eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        send(null, eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // Null parameters throw NullPointerException here, while the SDK starts from an empty
        // Bundle.
        Bundle event = new Bundle(parameters);
        event.putString("fb_currency", currency.getCurrencyCode());
        send(null, "fb_mobile_purchase", purchaseAmount.doubleValue(), event);
    }

    private static void send(String applicationId, String eventName, Double valueToSum, Bundle parameters) {
        try {
            JSONObject event = new JSONObject();
            event.put("_eventName", eventName);
            event.putOpt("_appId", applicationId);
            event.putOpt("_valueToSum", valueToSum);
            // Null parameters from logEvent throw NullPointerException here, though the SDK takes
            // null as no parameters.
            for (String key : parameters.keySet()) {
                event.put(key, JSONObject.wrap(parameters.get(key)));
            }
            Log.i("AppEventsLogger", event.toString());
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }
}
