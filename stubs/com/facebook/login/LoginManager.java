/* Stand-in for the Facebook SDK's LoginManager: starts the service's login screen and turns its answer into the current token. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginScreenActivity;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra(LoginScreenActivity.ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(LoginScreenActivity.ERROR)));
                } else {
                    AccessToken accessToken = new AccessToken(
                            data.getStringExtra(LoginScreenActivity.TOKEN),
                            data.getStringExtra(LoginScreenActivity.USER_ID),
                            Arrays.asList(data.getStringArrayExtra(LoginScreenActivity.GRANTED)),
                            Arrays.asList(data.getStringArrayExtra(LoginScreenActivity.DECLINED)),
                            new Date(data.getLongExtra(LoginScreenActivity.EXPIRES, 0)));
                    // Only the token becomes current; the SDK's LoginManager also fetches the
                    // profile here, so Profile.getCurrentProfile stays as it was until
                    // fetchProfileForCurrentAccessToken runs.
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken, accessToken.getPermissions(), accessToken.getDeclinedPermissions()));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No check of the permissions' kind, while the SDK throws FacebookException when a publish
        // permission is asked for read or the reverse.
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, LoginScreenActivity.class);
        intent.putExtra(LoginScreenActivity.PERMISSIONS, permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
