/*
 * Exposes the Odnoklassniki SDK to the AIR runtime under the tag "ok". declare_functions registers
 * four asynchronous calls and one synchronous logout. initialize must run first, because it
 * creates the shared ok client and the redirect_uri that the other calls and OKLoginActivity read.
 * Login is handed to OKLoginActivity, which finds this context through the static Instance and
 * resolves the pending operation there. The other async calls resolve from SDK listener callbacks.
 */
package com.lorvibex.ane.ok;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;

public class OKExtension extends ContextBase {
    /**
     * Set by the constructor, so it points to the most recently created context. OKLoginActivity
     * reads it because an Activity started by Intent has no other path back here.
     */
    public static OKExtension Instance;

    public Odnoklassniki ok;
    public String redirect_uri;

    @Override
    public void dispose() {

    }

    @Override
    public String getTag() {
        return "ok";
    }

    @Override
    public void declare_functions() {
        final Activity activity = getActivity();

        async_function("initialize", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext context, FREObject[] argv) throws Throwable {
                log("OK initialize ");

                String app_id = argv[0].getAsString();
                String app_secret = argv[1].getAsString();

                redirect_uri = "okauth://ok" + app_id;

                ok = Odnoklassniki.createInstance(activity, app_id, app_secret);

                async.resolve_success(true);
            }
        });

        async_function("get_token", new IFREAsyncFunction() {
            @Override
            public void run(final AsyncOperation async, FREContext context, FREObject[] argv) throws Throwable {
                // Resolution happens later, in the SDK callback with its JSON or error string, not
                // before run returns.
                ok.checkValidTokens(new OkListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        async.resolve_success(json);
                    }

                    @Override
                    public void onError(String error) {
                        async.resolve_error(error);
                    }
                });
            }
        });

        async_function("login", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext context, FREObject[] argv) throws Throwable {
                String permissions = argv[0].getAsString();
                // Comma split: "a,b" yields two entries, and an empty string yields one empty
                // entry.
                String[] perms = permissions.split(",");
                Intent intent = new Intent(getActivity().getApplicationContext(), OKLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(OKLoginActivity.extraPrefix + ".permissions", perms);
                // This function never resolves async itself. The persistent id lets
                // OKLoginActivity rebuild the same operation and resolve it when the login flow
                // ends.
                intent.putExtra(OKLoginActivity.extraPrefix + ".async_id", async.makePersistentID());
                activity.startActivity(intent);
            }
        });

        function("logout", new IFREFunction() {
            @Override
            public FREObject run(FREContext context, FREObject[] argv) throws Throwable {
                ok.clearTokens();
                return FREObject.newObject(true);
            }
        });

        async_function("request", new IFREAsyncFunction() {
            @Override
            public void run(final AsyncOperation async, FREContext context, FREObject[] argv) throws Throwable {
                String method = argv[0].getAsString();
                // Expected as an array of two-element [key, value] arrays, e.g.
                // [["fields","name"]] becomes the map {fields=name}. A repeated key keeps the last
                // value.
                FREArray params = (FREArray) argv[1];

                Map<String, String> parameters = new HashMap<>();
                long plen = params.getLength();
                for(long i = 0; i < plen; ++i) {
                    FREArray param = (FREArray) params.getObjectAt(i);
                    parameters.put(param.getObjectAt(0).getAsString(), param.getObjectAt(1).getAsString());
                }

                OkListener listener = new OkListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        async.resolve_success(json);
                    }

                    @Override
                    public void onError(String error) {
                        async.resolve_error(error);
                    }
                };

                ok.requestAsync(method, parameters, OkRequestMode.getDEFAULT(), listener);
            }
        });
    }

    public OKExtension() {
        Instance = this;
    }
}
