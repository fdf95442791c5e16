/* Stand-in for the VK SDK's entry point: login through the service's login screen, the stored token and API calls. */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthActivity;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class VK {
    private static final int LOGIN_REQUEST_CODE = 282;
    private static VKApiManager apiManager;

    /**
     * Reads no app id; the VK SDK's initialize needs one in the app's resources.
     */
    public static void initialize(Context context) {
        apiManager = new VKApiManager(new VKApiConfig(context.getApplicationContext()));
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.vkontakte.android_pref_name", Context.MODE_PRIVATE);
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        List<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase(Locale.ROOT));
        }
        // Opens VKAuthActivity only; the VK SDK first tries the installed VK app.
        Intent intent = new Intent(activity, VKAuthActivity.class).putExtra(VKAuthActivity.SCOPE, TextUtils.join(",", names));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Handles the login screen's answer: a token is stored and logged in, an error fails; the rest is not ours. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != LOGIN_REQUEST_CODE || data == null) {
            return false;
        }
        if (data.hasExtra(VKAuthActivity.ACCESS_TOKEN)) {
            VKAccessToken token = new VKAccessToken(data.getIntExtra(VKAuthActivity.USER_ID, 0), data.getStringExtra(VKAuthActivity.ACCESS_TOKEN));
            token.save(preferences(apiManager.getConfig().getContext()));
            callback.onLogin(token);
            return true;
        }
        if (data.hasExtra(VKAuthActivity.ERROR_CODE)) {
            callback.onLoginFailed(data.getIntExtra(VKAuthActivity.ERROR_CODE, 0));
            return true;
        }
        return false;
    }

    public static void logout() {
        preferences(apiManager.getConfig().getContext()).edit().clear().apply();
    }

    /** Runs the command on its own thread and answers on the main thread; any throw becomes fail. */
    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        final VKApiManager manager = apiManager;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = command.execute(manager);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (Exception e) {
                    final VKApiExecutionException error = e instanceof VKApiExecutionException
                            ? (VKApiExecutionException) e : new VKApiExecutionException(-1, String.valueOf(e), e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.fail(error);
                        }
                    });
                }
            }
        }).start();
    }
}
