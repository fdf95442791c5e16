/*
 * Registers the ActionScript-callable functions initialize, login, logout, get_token and request
 * on an extension context tagged "vk". Login hands off to VKLoginActivity through an Intent that
 * carries a persistent async ID. The activity then reaches this object through the static Instance
 * field and resolves that same operation. Token reads restore the saved token from shared
 * preferences, and tokenToJSON shapes it for both get_token and the login result. Request builds a
 * VKApiCommand from the passed arguments and resolves the operation from the SDK callback.
 */
package com.lorvibex.ane.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.utils.VKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VKExtension  extends ContextBase {
    private static final String VK_PREFERENCE_NAME = "com.vkontakte.android_pref_name";
    /**
     * The constructor sets this field so that VKLoginActivity, which is started by Intent and gets
     * no reference, can reach the latest extension. It stays null until an extension has been
     * constructed.
     */
    public static VKExtension Instance = null;

    public VKExtension() {
        Instance = this;
    }

    private VKUser current_user;


    @Override
    public void declare_functions() {
        Activity activity = getActivity();
        // Failures while listing certificate fingerprints or initializing the SDK are only logged.
        // The operation still resolves true, so the caller cannot tell success from failure.
        async_function("initialize", new IFREAsyncFunction() {
            @Override
            public void run(@NonNull AsyncOperation async, FREContext ctx, FREObject[] args) throws Throwable {
                log("VK initialize ");
                try {
                    for (String fingerprint : VKUtils.getCertificateFingerprint(activity, activity.getPackageName())) {
                        log("Found fingerprint: " + fingerprint);
                    }
                    VK.initialize(getActivity());
                } catch(Throwable ex) {
                    log("exception in initialize: " + Utils.ExceptionToString(ex));
                }
                async.resolve_success(true);
            }
        });
        async_function("login", new IFREAsyncFunction() {
            @Override
            public void run(@NonNull AsyncOperation async, FREContext context, FREObject[] subArgs) throws Throwable {
                // The first argument is a comma-separated list of permissions. For example,
                // "user_friends,post" becomes two strings, and the activity silently drops names
                // it does not map.
                String[] permissions = subArgs[0].getAsString().split(",");
                Intent actIntent = new Intent(getActivity().getApplicationContext(), VKLoginActivity.class);
                actIntent.putExtra(VKLoginActivity.extraPrefix + ".permissions", permissions);
                // The operation is not resolved here; the persistent ID lets the activity look up
                // this same operation later and resolve it.
                actIntent.putExtra(VKLoginActivity.extraPrefix + ".async_id", async.makePersistentID());
                activity.startActivity(actIntent);
            }
        });
        function("logout", new IFREFunction() {
            @Override
            public FREObject run(FREContext ctx, FREObject[] args) throws Throwable {
                VK.logout();
                return null;
            }
        });
        function("get_token", new IFREFunction() {
            @Override
            public FREObject run(FREContext ctx, FREObject[] args) throws Throwable {
                // The result is JSON text. When there is no valid token, tokenToJSON returns
                // JSONObject.NULL, which serializes as "null".
                return FREObject.newObject(tokenToJSON(getToken()).toString());
            }
        });
        async_function("request", new IFREAsyncFunction() {
            @Override
            public void run(@NonNull AsyncOperation async, FREContext context, FREObject[] subArgs) throws Throwable {
                VKApiCommand command = new VKApiCommand(subArgs[0].getAsString());
                // The second argument must be an array of two-element arrays, each holding a key
                // and then a value, both read as strings. For example, [["user_ids","1"]] adds one
                // pair.
                FREArray params = (FREArray)subArgs[1];
                long len = params.getLength();
                for(long i = 0; i < len; i++) {
                    FREArray obj = (FREArray)params.getObjectAt(i);
                    command.addArgument(obj.getObjectAt(0).getAsString(), obj.getObjectAt(1).getAsString());
                }
                // The operation is resolved later in the SDK callback, not before run returns.
                VK.execute(command, new VKApiCallback<JSONObject>() {
                    @Override
                    public void success(@NonNull JSONObject o) {
                        async.resolve_success(o);
                    }

                    @Override
                    public void fail(@NonNull VKApiExecutionException e) {
                        async.resolve_error(e);
                    }
                });
            }
        });
    }

    /**
     * Returns null both when nothing is stored and when the stored token fails isValid, so callers
     * only need a null check.
     */
    private VKAccessToken getToken() {
        SharedPreferences prefs = getActivity().getSharedPreferences(VK_PREFERENCE_NAME, Context.MODE_PRIVATE);
        VKAccessToken token = VKAccessToken.Companion.restore(prefs);
        if(token != null) {
            if(!token.isValid()) {
                token = null;
            }
        }
        return token;
    }

    @Override
    public String getTag() {
        return "vk";
    }

    @Override
    public void dispose() {

    }

    /**
     * The return type is Object so it can hold either JSONObject.NULL or an object with "uid" and
     * "token". If a put fails, the error is logged and a partly filled object is returned.
     */
    public Object tokenToJSON(VKAccessToken token) {
        if(token == null) {
            return JSONObject.NULL;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("uid", token.getUserId());
            object.put("token", token.getAccessToken());
        } catch (JSONException e) {
            log(Utils.ExceptionToString(e));
        }
        return object;
    }
}
