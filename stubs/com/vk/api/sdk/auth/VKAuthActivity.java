/* Stand-in for the VK service's login screen: the person signs in (the service issues a new token), or the service refuses with an error code; back closes it without a result. */
package com.vk.api.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class VKAuthActivity extends Activity {
    public static final String SCOPE = "scope";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";
    public static final String ERROR_CODE = "error_code";

    public void signIn(int userId) {
        setResult(RESULT_OK, new Intent().putExtra(USER_ID, userId).putExtra(ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", "")));
        finish();
    }

    public void refuse(int errorCode) {
        setResult(RESULT_CANCELED, new Intent().putExtra(ERROR_CODE, errorCode));
        finish();
    }
}
