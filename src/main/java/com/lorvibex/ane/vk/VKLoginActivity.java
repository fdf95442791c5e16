/*
 * Runs the SDK login flow and reports the result to the async operation started by the extension's
 * "login" function. onCreate reads the Intent extras, maps permission names to scopes and calls
 * VK.login. onActivityResult passes the result to the SDK, which calls back onLogin or
 * onLoginFailed, and each path resolves the operation and finishes the activity. A back press
 * resolves the operation as canceled.
 */
package com.lorvibex.ane.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lorvibex.ane.Utils;
import com.lorvibex.ane.utils.AsyncOperation;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VKLoginActivity extends Activity {

    /**
     * VKExtension builds the ".permissions" and ".async_id" extra keys from this prefix, so both
     * sides depend on the same string.
     */
    public static String extraPrefix = "com.lorvibex.ane.vk.LoginActivity";

    private VKExtension extension = null;
    private AsyncOperation async;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK callbacks only run when VK.onActivityResult returns true. A null intent or a
        // false return falls through to the branch below.
        if(data == null || !VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(@NonNull VKAccessToken vkAccessToken) {
                extension.log("VK success login");
                JSONObject obj = new JSONObject();
                try {
                    // This nests the token one level deeper than get_token's output, for example
                    // {"token":{"uid":...,"token":...}}.
                    obj.put("token", extension.tokenToJSON(vkAccessToken));
                } catch (Exception e) {
                    extension.log(Utils.ExceptionToString(e));
                }
                async.resolve_success(obj);
                finish();
            }

            @Override
            public void onLoginFailed(int errorCode) {
                extension.log("VK error login, code = " + errorCode);
                async.resolve_error("ErrorCode " + errorCode);
                finish();
            }
        })) {
            // Login screen closed without a result
            if (requestCode == 282) {
                // Only request code 282 is reported as a cancellation; any other unhandled result
                // goes to the superclass.
                extension.log("VK login closed");
                async.resolve_error("Canceled");
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // async is null when onCreate finished early, so the null check avoids resolving an
        // operation that was never found.
        if(async != null) {
            async.resolve_error("canceled");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a live extension there is no logger and no way to resolve the operation, so the
        // activity closes at once.
        extension = VKExtension.Instance;
        if(extension == null) {
            finish();
            return;
        }
        extension.log("Start login activity");
        try {
            Bundle extras = getIntent().getExtras();
            // If the ID does not map to an operation, there is nothing to report to, so the
            // activity closes.
            async = AsyncOperation.FromPersistentID(extras.getString(extraPrefix + ".async_id"));
            if(async == null) {
                finish();
                return;
            }
            List<VKScope> permissions = new ArrayList<>();
            for(String perm : extras.getStringArray(extraPrefix + ".permissions")) {
                // Only "user_friends" maps to FRIENDS and only "post" maps to WALL; other names
                // are ignored. For example, ["post","email"] yields just WALL.
                switch (perm) {
                    case "user_friends":
                        permissions.add(VKScope.FRIENDS);
                        break;
                    case "post":
                        permissions.add(VKScope.WALL);
                        break;
                }
            }

            extension.log("Start VK.login");
            VK.login(this, permissions);
        } catch(Exception e) {
            // This catch also covers missing extras, because getExtras returning null raises a
            // NullPointerException. The error is reported only if the operation was already found.
            extension.log("start login session error " + Utils.ExceptionToString(e));
            if(async != null) {
                async.resolve_error(e);
            }
            finish();
        }
    }
}
