/*
 * Hosts the Odnoklassniki OAuth flow that OKExtension's login call starts. onCreate restores the
 * pending AsyncOperation from the Intent's persistent id and asks the SDK to authorize, using the
 * shared client and redirect_uri from OKExtension.Instance. The SDK's answer comes back through
 * onActivityResult, which resolves the operation and closes the activity. A back press or a
 * startup exception resolves it with an error instead.
 */
package com.lorvibex.ane.ok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvibex.ane.Utils;
import com.lorvibex.ane.utils.AsyncOperation;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class OKLoginActivity extends Activity {
    public static String extraPrefix = "com.lorvibex.ane.vk.LoginActivity";

    private OKExtension extension = null;
    private AsyncOperation async = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Odnoklassniki ok = extension.ok;
        // Only results carrying the SDK's OAuth request code are parsed. Anything else goes to the
        // default handling and leaves the operation pending.
        if (ok.isActivityRequestOAuth(requestCode)) {
            ok.onAuthActivityResult(requestCode, resultCode, data, new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    extension.log("success login");
                    async.resolve_success(json);
                    finish();
                }

                @Override
                public void onError(String error) {
                    extension.log("error login, reson = " + error);
                    async.resolve_error(error);
                    finish();
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.async != null) {
            this.async.resolve_error("canceled");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extension = OKExtension.Instance;
        // With no extension there is nothing to resolve, so the activity closes without reporting
        // back.
        if (extension == null) {
            finish();
            return;
        }
        extension.log("Start login activity");
        try {
            final Bundle extras = getIntent().getExtras();
            this.async = AsyncOperation.FromPersistentID(extras.getString(extraPrefix + ".async_id"));
            // If the id restores nothing, no operation can be resolved, so the activity closes
            // before starting authorization.
            if (this.async == null) {
                finish();
                return;
            }
            String[] permissions = extras.getStringArray(extraPrefix + ".permissions");
            ArrayList<String> perms = new ArrayList<>(Arrays.asList(permissions));
            extension.log("Start OK.login");
            extension.ok.requestAuthorization(this, extension.redirect_uri, OkAuthType.ANY, perms.toArray(new String[0]));
        } catch (Throwable e) {
            // Once async exists, the error goes to the caller. Before that it can only be logged.
            if (this.async != null) {
                this.async.resolve_error(e);
            } else {
                extension.log("start login session error " + Utils.ExceptionToString(e));
            }
            finish();
        }
    }
}
