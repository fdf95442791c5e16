/*
 * Runs one Facebook login. LoginFunction starts it with a permission array and a login type as
 * intent extras. onCreate configures LoginManager from the extension, registers a callback and
 * starts the login; the result comes back through onActivityResult to the CallbackManager. Each
 * outcome dispatches one status event (login_success with JSON, login_cancel or login_exception),
 * after which the activity finishes. The extension is reached through the static Instance.
 */
package com.lorvibex.ane.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.JsonWriter;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lorvibex.ane.Utils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class LoginActivity extends Activity {

    private CallbackManager callbackManager;
    /**
     * Key prefix shared with LoginFunction: ".permissions" holds a String array and ".type" a
     * string.
     */
    public static String extraPrefix = "com.lorvibex.ane.facebook.LoginActivity";

    private FacebookExtension extension = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extension = FacebookExtension.Instance;
        // With no extension, the activity closes without dispatching any event, so ActionScript
        // hears nothing.
        if (extension == null) {
            finish();
            return;
        }

        extension.log("Start login activity");

        try {
            Bundle extras = getIntent().getExtras();
            // Missing extras or a missing permissions array throws here and is reported as
            // login_exception.
            final ArrayList<String> permissions = new ArrayList<String>(
                    Arrays.asList(extras.getStringArray(extraPrefix + ".permissions"))
            );
            String type = extras.getString(extraPrefix + ".type");

            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().setLoginBehavior(
                    extension.getLoginBehavior()
            );
            LoginManager.getInstance().setDefaultAudience(
                    extension.getDefaultAudience()
            );

            // Registered before the login starts so the result cannot arrive without a listener.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            extension.log("success login");
                            StringWriter extraWriter = new StringWriter();
                            JsonWriter extra = new JsonWriter(extraWriter);
                            // The payload is {"result":{...}}. If writing it throws,
                            // login_exception is sent instead, so exactly one event is dispatched
                            // either way.
                            try {
                                extra.beginObject();
                                extra.name("result");
                                extension.writeLoginResult(extra, loginResult);
                                extra.endObject();
                                extra.flush();
                                extension.dispatchStatusEventAsync("login_success", extraWriter.toString());
                            } catch (Throwable t) {
                                extension.log("in login.onSuccess: " + Utils.ExceptionToString(t));
                                extension.dispatchStatusEventAsync("login_exception", Utils.ExceptionToString(t));
                            }
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            extension.log("cancel login");
                            extension.dispatchStatusEventAsync("login_cancel", "");
                            finish();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            extension.log("error login " + Utils.ExceptionToString(exception));
                            extension.dispatchStatusEventAsync("login_exception", Utils.ExceptionToString(exception));
                            finish();
                        }
                    });

            extension.log("About to request permissions");
            // Only "read" selects read permissions; any other value, including a missing type,
            // asks for publish permissions.
            if ("read".equals(type)) {
                LoginManager.getInstance().logInWithReadPermissions(this, permissions);
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
            }
        } catch (Exception e) {
            extension.log("OPEN_SESSION_ERROR " + Utils.ExceptionToString(e));
            extension.dispatchStatusEventAsync("login_exception", Utils.ExceptionToString(e));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login UI's result to the callback manager, which triggers onSuccess, onCancel
        // or onError; without this call none of them runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The back key is reported as login_cancel, the same as a user cancel.
     */
    public void onBackPressed() {
        extension.log("OPEN_SESSION_ERROR BACK_BUTTON");
        extension.dispatchStatusEventAsync("login_cancel", "");
        finish();
    }
}
