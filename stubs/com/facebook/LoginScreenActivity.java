/* Stand-in for the Facebook service's login screen: the person signs in as an account, declining some of the asked permissions, or backs out. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenActivity extends Activity {
    public static final String PERMISSIONS = "com.facebook.permissions";
    public static final String TOKEN = "com.facebook.token";
    public static final String USER_ID = "com.facebook.user_id";
    public static final String GRANTED = "com.facebook.granted";
    public static final String DECLINED = "com.facebook.declined";
    public static final String EXPIRES = "com.facebook.expires";
    public static final String ERROR = "com.facebook.error";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    /** The service's side: the account each token it gave out stands for. */
    static final Map<String, JSONObject> accounts = new HashMap<>();

    /** The person signs in as the account (JSON with "id" and the profile's fields) and declines some permissions. */
    public void signIn(String account, String... declined) throws JSONException {
        JSONObject json = new JSONObject(account);
        List<String> asked = Arrays.asList(getIntent().getStringArrayExtra(PERMISSIONS));
        List<String> granted = new ArrayList<>(asked);
        granted.removeAll(Arrays.asList(declined));
        List<String> denied = new ArrayList<>(asked);
        denied.retainAll(Arrays.asList(declined));
        String token = UUID.randomUUID().toString();
        accounts.put(token, json);
        setResult(RESULT_OK, new Intent()
                .putExtra(TOKEN, token)
                .putExtra(USER_ID, json.getString("id"))
                .putExtra(GRANTED, granted.toArray(new String[0]))
                .putExtra(DECLINED, denied.toArray(new String[0]))
                .putExtra(EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME));
        finish();
    }

    /** The service can't sign the person in, e.g. it can't be reached. */
    public void fail(String message) {
        setResult(RESULT_OK, new Intent().putExtra(ERROR, message));
        finish();
    }
}
