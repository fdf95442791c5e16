/*
 * Stand-in for the OK SDK's Odnoklassniki: signs in through the service's login screen (OkAuthActivity),
 * keeps the token in the app's preferences and answers API calls with the request it would send.
 */
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {
    private static final int OAUTH_REQUEST_CODE = 22890;

    private final String appId;
    private final SharedPreferences tokens;

    private Odnoklassniki(Context context, String appId) {
        this.appId = appId;
        this.tokens = context.getApplicationContext().getSharedPreferences("oksdk_tokens", Context.MODE_PRIVATE);
    }

    /**
     * The appKey argument is ignored in this stub, whereas the OK SDK keeps the application key
     * for signing API requests.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        return new Odnoklassniki(context, appId);
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        Intent intent = new Intent(activity, OkAuthActivity.class);
        intent.putExtra("client_id", appId);
        intent.putExtra("redirect_uri", redirectUri);
        intent.putExtra("scopes", scopes);
        activity.startActivityForResult(intent, OAUTH_REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OAUTH_REQUEST_CODE;
    }

    public void onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            tokens.edit().putString("access_token", token)
                    .putString("session_secret_key", data.getStringExtra("session_secret_key")).apply();
            checkValidTokens(listener);
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            listener.onError(error != null ? error : "canceled");
        }
    }

    /**
     * This stub only checks that a token is stored and echoes the stored pair back, while the OK
     * SDK asks the service whether the token is still valid.
     */
    public void checkValidTokens(OkListener listener) {
        String token = tokens.getString("access_token", null);
        if (token == null) {
            listener.onError("no valid token");
            return;
        }
        Map<String, String> json = new HashMap<>();
        json.put("access_token", token);
        json.put("session_secret_key", tokens.getString("session_secret_key", null));
        listener.onSuccess(new JSONObject(json));
    }

    public void clearTokens() {
        tokens.edit().clear().apply();
    }

    /**
     * The mode argument is ignored here, and nothing is sent to the service.
     */
    public void requestAsync(String method, Map<String, String> params, OkRequestMode mode, OkListener listener) {
        if (tokens.getString("access_token", null) == null) {
            listener.onError("no valid token");
            return;
        }
        Map<String, Object> request = new HashMap<>();
        request.put("method", method);
        request.put("application_id", appId);
        request.put("params", new JSONObject(params));
        listener.onSuccess(new JSONObject(request));
    }
}
