/*
 * Connects an AIR native extension to the Facebook Android SDK. getFunctions maps ActionScript
 * function names to handlers that initialize the SDK, start login, read the token and profile as
 * JSON, log app and purchase events, and send Graph requests. initialize must run first, because
 * the event logger and the profile tracker are only created once the SDK reports it is ready;
 * before that, logger is null and event or purchase logging ends in its catch block. Results that
 * arrive later (init, graph responses, profile changes) go back to ActionScript as status events
 * whose text is mostly JSON built with JsonWriter. Graph requests are tagged with small integer
 * ids that are recycled once their response has been dispatched.
 */
package com.lorvibex.ane.facebook;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.JsonWriter;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;
import com.lorvibex.ane.inapp.ISkuProvider;
import com.lorvibex.ane.utils.IAction;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension context that owns the Facebook state. Instance is static so LoginActivity, started
 * through an Intent, can find it.
 */
public class FacebookExtension extends ContextBase {
    public FacebookExtension() {
        // Every construction overwrites Instance, so Instance always points at the most recently
        // created context.
        Instance = this;
    }

    public static FacebookExtension Instance = null;

    @Override
    public void dispose() {
        // Stops the tracker so a disposed context no longer dispatches profile_changed events.
        if (profileTracker != null)
            profileTracker.stopTracking();
    }

    /**
     * Creates a context lazily only when none has been constructed yet.
     */
    public static FacebookExtension GetInstance() {
        if (Instance == null) {
            Instance = new FacebookExtension();
        }
        return Instance;
    }

    /**
     * Both fields stay null until the SDK init callback runs the posted setup in initialize.
     */
    private AppEventsLogger logger;
    private ProfileTracker profileTracker;

    /**
     * freeRequestIds holds ids from completed graph requests waiting for reuse; nextRequestId is
     * the next id never handed out, starting at 1.
     */
    private List<Integer> freeRequestIds = new ArrayList<Integer>();
    private int nextRequestId = 1;

    /**
     * LoginActivity reads the audience and the login behavior when it configures LoginManager.
     */
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private ShareDialog.Mode defaultShareDialogMode = ShareDialog.Mode.AUTOMATIC;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    /**
     * Set by initialize and passed to activateApp and deactivateApp by the lifecycle handler.
     */
    private String appID;

    public DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public ShareDialog.Mode getDefaultShareDialogMode() {
        return defaultShareDialogMode;
    }

    public void setDefaultShareDialogMode(ShareDialog.Mode defaultShareDialogMode) {
        this.defaultShareDialogMode = defaultShareDialogMode;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    @Override
    public String getTag() {
        return "facebook";
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functionMap = new HashMap<>();
        functionMap.put("initialize", new InitFunction(this));
        functionMap.put("login", new LoginFunction(this));
        functionMap.put("logout", new LogoutFunction(this));
        functionMap.put("getAccessToken", new GetAccessTokenFunction(this));
        functionMap.put("getMyProfile", new GetMyProfileFunction(this));
        functionMap.put("send_event", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                try {
                    // Arguments are the event name and the text of a flat JSON object of
                    // parameters.
                    String name = freObjects[0].getAsString();
                    String parameters = freObjects[1].getAsString();

                        JSONObject jsonParameters = new JSONObject(parameters);

                        Bundle bundle = new Bundle();

                        Iterator<String> i = jsonParameters.keys();
                        Double value = null;

                        // Each value is mapped by its type: Integer and Double stay numeric,
                        // String is copied, and Boolean becomes the string "true" or "false". Any
                        // other type (nested object, array, null, or a Long for a large integer)
                        // throws, and the whole event is dropped. Example:
                        // {"value":5,"level":3,"win":true} logs a sum of 5.0 with level=3 as an
                        // int and win="true".
                        while(i.hasNext()) {
                            String key = i.next();
                            Object v = jsonParameters.get(key);
                            // "value" becomes the event's numeric sum, not a parameter. Any
                            // number is taken, a whole one (5) as well as 5.0.
                            if (key.equals("value")) {
                                // A non-numeric "value" fails this cast, and the event is dropped
                                // in the catch.
                                value = ((Number)v).doubleValue();
                            }
                            else if (v instanceof Integer) {
                                bundle.putInt(key, (Integer)v);
                            } else if (v instanceof Double) {
                                bundle.putDouble(key, (Double)v);
                            }  else if (v instanceof String) {
                                bundle.putString(key, (String)v);
                            }  else if (v instanceof Boolean) {
                                bundle.putString(key, (boolean)v ? "true" : "false");
                            } else {
                                throw new Exception("invalid parameter '" + key + "' type encoded within '" + parameters + "'");
                            }
                        }

                        if (value == null)
                            logger.logEvent(name, bundle);
                        else
                            logger.logEvent(name, value, bundle);

                } catch (Exception e) {
                    // Bad arguments, bad JSON and an uninitialized logger all end here; the caller
                    // gets null and no error.
                    FacebookExtension.this.log("in send_event: " + Utils.ExceptionToString(e));
                }
                return null;
            }
        });
        functionMap.put("graph", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                try {
                    // With no token or an expired one, null is returned in place of an id, and no
                    // "graph" event will follow.
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if (accessToken == null) {
                        return null;
                    }

                    if (accessToken.isExpired()) {
                        return null;
                    }

                    Bundle params = new Bundle();
                    String jsonParams = freObjects[1].getAsString();
                    JSONObject jsonParamsObj = new JSONObject(jsonParams);
                    // Each value must be a JSON string. A number or boolean fails the cast, which
                    // the inner catch does not handle, so the outer catch returns null and no
                    // request is sent.
                    for (Iterator<String> iter = jsonParamsObj.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        try {
                            String value = (String) jsonParamsObj.get(key);
                            params.putString(key, value);
                        } catch (JSONException ignored) {
                        }
                    }

                    // Arguments are path, JSON parameters and method. The returned id lets
                    // ActionScript match the later "graph" status event.
                    int id = graph(freObjects[0].getAsString(), params, freObjects[2].getAsString());
                    return FREObject.newObject(id);
                } catch (Exception e) {
                    FacebookExtension.this.log("in graph: " + Utils.ExceptionToString(e));
                    return null;
                }
            }
        });
        functionMap.put("requestMyProfile", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                // Nothing is returned here; the fetched profile reaches ActionScript as a
                // profile_changed event through the tracker that initialize creates.
                Profile.fetchProfileForCurrentAccessToken();
                return null;
            }
        });
		functionMap.put("lifecycle", new FREFunction() {
			@Override
			public FREObject call(FREContext freContext, FREObject[] freObjects) {
			    try {
                    // "pause" and "resume" toggle app activation for appID. "exit" and unknown
                    // types do nothing, and any exception is swallowed without logging.
                    String type = freObjects[0].getAsString();
                    if (type.equals("pause")) {
                        AppEventsLogger.deactivateApp(getActivity().getApplication(), appID);
                    } else if (type.equals("resume")) {
                        log("activate app (from lifecycle resume)");
                        AppEventsLogger.activateApp(getActivity().getApplication(), appID);
                    } else if (type.equals("exit")) {

                    }
                } catch (Exception e) {
                }
				return null;
			}
		});
        return functionMap;
    }

    /**
     * Only purchases with exactly one SKU are logged. Those whose details the provider already
     * holds are logged at once; the rest are kept, and their distinct SKUs are queried in one
     * async call. Example: A(sku x, known), B(sku y), C(sku y) logs A now, queries ["y"], then
     * logs B and C when y's details arrive.
     */
    public void log_purchases(final List<Purchase> purchases, ISkuProvider provider) {
        // Log a purchase event with Facebook
        final List<Purchase> unresolved_purchases = new ArrayList<>();
        List<String> unresolved_skus = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (purchase.getSkus().size() != 1) continue;

            String sku = purchase.getSkus().get(0);
            SkuDetails details = provider.get_sku(sku);
            if (details != null) {
                log_purchase(purchase, details);
            } else {
                log("Delaying purchase with sku " + sku);
                unresolved_purchases.add(purchase);
                // Keeps the query list free of duplicates when several purchases share a SKU.
                if (unresolved_skus.indexOf(sku) < 0)
                    unresolved_skus.add(sku);
            }
        }
        if (!unresolved_purchases.isEmpty()) {
            provider.query_sku_async(unresolved_skus, new IAction<HashMap<String, SkuDetails>>() {
                @Override
                public void invoke(HashMap<String, SkuDetails> skuDetailsMap) {
                    for (Purchase purchase : unresolved_purchases) {
                        // get(0) is valid here because only single-SKU purchases were queued.
                        String sku = purchase.getSkus().get(0);
                        SkuDetails details = skuDetailsMap.get(sku);
                        if (details != null) {
                            log("Delayed purchase with sku " + sku + " now logged");
                            log_purchase(purchase, details);
                        } else {
                            log("Delayed purchase with sku " + sku + " failed to log - no sku data");
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds fb_iap_* parameters from the purchase's original JSON and the SKU details. productId,
     * purchaseTime and purchaseToken must be present (getString throws otherwise), and packageName
     * is optional.
     */
    public void log_purchase(Purchase purchase, SkuDetails details) {
        try {
            String payload = purchase.getOriginalJson();

            JSONObject json = new JSONObject(payload);
            Bundle params = new Bundle(1);
            params.putCharSequence("fb_iap_product_id", json.getString("productId"));
            params.putCharSequence("fb_iap_purchase_time", json.getString("purchaseTime"));
            params.putCharSequence("fb_iap_purchase_token", json.getString("purchaseToken"));
            params.putCharSequence("fb_iap_package_name", json.optString("packageName"));

            params.putCharSequence("fb_iap_product_title", details.getTitle());
            params.putCharSequence("fb_iap_product_description", details.getDescription());
            params.putCharSequence("fb_iap_product_type", details.getType());

            // Price comes in micros; dividing by 10^6 is always exact
            BigDecimal price = BigDecimal.valueOf(details.getPriceAmountMicros())
                    .divide(BigDecimal.valueOf(1000000));
            // An unknown currency code throws, and the purchase is not logged.
            Currency currency = Currency.getInstance(details.getPriceCurrencyCode());

            // For example, 4990000 micros is logged as a price of 4.99.
            logger.logPurchase(price, currency, params);
            log("Logging purchase " + price.toString() + " " + currency.toString() + " {"  + params.toString() +"}");
        } catch (Exception e) {
            log("Error parsing in-app subscription data: " + Utils.ExceptionToString(e));
        }
    }


    /**
     * Returns {"profile":{...}}, or {"profile":null} when no current profile exists. On a write
     * error, whatever text was written before it is returned.
     */
    public String getMyProfile() {
        log("get facebook my profile");

        StringWriter extraWriter = new StringWriter();
        JsonWriter extra = new JsonWriter(extraWriter);
        try {
            extra.beginObject();
            extra.name("profile");
            writeProfile(extra, Profile.getCurrentProfile(), AccessToken.getCurrentAccessToken());
            extra.endObject();
            extra.flush();
        } catch (Throwable t) {
            log("in getMyProfile: " + Utils.ExceptionToString(t));
        }

        return extraWriter.toString();
    }

    /**
     * Produces the JSON of code, subcode, type and message that follows "<id>:0:" in a failed
     * "graph" event.
     */
    private String describeError(FacebookRequestError error) {
        StringWriter extraWriter = new StringWriter();
        JsonWriter extra = new JsonWriter(extraWriter);
        try {
            extra.beginObject();
            extra.name("code");
            extra.value(error.getErrorCode());
            extra.name("subcode");
            extra.value(error.getSubErrorCode());
            extra.name("type");
            extra.value(error.getErrorType());
            extra.name("message");
            extra.value(error.getErrorMessage());
            extra.endObject();
            extra.flush();
        } catch (Throwable t) {
            log("in describeError: " + Utils.ExceptionToString(t));
        }

        return extraWriter.toString();
    }

    /**
     * Picks the HTTP method, assigns an id and sends the request async. On completion it
     * dispatches "graph" with "<id>:1:<raw response>" or "<id>:0:<error JSON>", then frees the id.
     * Example: the first call gets 1; a second call made after the first one completes gets 1
     * again, otherwise it gets 2.
     */
    public int graph(String graphPath, Bundle parameters, String requestType) {
        HttpMethod httpMethod;
        if (requestType.equals("GET")) {
            httpMethod = HttpMethod.GET;
        } else if (requestType.equals("POST")) {
            httpMethod = HttpMethod.POST;
        } else {
            // Matching is exact and case-sensitive, so "get" or "DELETE" throws here; the graph
            // handler catches it and returns null.
            throw new IllegalArgumentException("invalid method");
        }

        // Reuse an id freed by a completed request, or allocate a new one
        final int requestId;
        if (freeRequestIds.isEmpty()) {
            requestId = nextRequestId++;
        } else {
            // Takes from the end, so the most recently freed id is reused first.
            requestId = freeRequestIds.remove(freeRequestIds.size() - 1);
        }

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                parameters,
                httpMethod,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        FacebookRequestError error = graphResponse.getError();
                        if (error != null) {
                            dispatchStatusEventAsync("graph", requestId + ":0:" + describeError(error));
                        } else {
                            dispatchStatusEventAsync("graph", requestId + ":1:" + graphResponse.getRawResponse());
                        }
                        // The id is freed only after its event is sent, so no two requests in
                        // flight share an id.
                        freeRequestIds.add(requestId);
                    }
                }
        );

        // Returns at once; the id reaches the caller before any response.
        request.executeAsync();

        return requestId;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Returns {"token":{uid,token,expired}}, or {"token":null} when there is no current token.
     */
    public String getAccessToken() {
        log("get facebook accesstoken");
        StringWriter extraWriter = new StringWriter();
        JsonWriter extra = new JsonWriter(extraWriter);
        try {
            extra.beginObject();
            extra.name("token");
            writeToken(extra, AccessToken.getCurrentAccessToken());
            extra.endObject();
            extra.flush();
        } catch (Throwable t) {
            log("in getAccessToken: " + Utils.ExceptionToString(t));
        }

        return extraWriter.toString();
    }

    /**
     * Writes a comma only before the second and later values, so ["email","public_profile"] gives
     * "email,public_profile".
     */
    private static String JoinWithComma(Iterable<String> values) {
        boolean isFirst = true;
        StringBuilder b = new StringBuilder();
        for (String value : values) {
            if (isFirst) {
                isFirst = false;
            } else {
                b.append(',');
            }
            b.append(value);
        }

        return b.toString();
    }

    /**
     * Permission fields are written only when a token exists, and they are comma-joined strings,
     * unlike the arrays in writeLoginResult.
     */
    private void writeProfile(JsonWriter extra, Profile profile, AccessToken accessToken) throws IOException {
        if (profile == null) {
            extra.nullValue();
        } else {
            extra.beginObject();
            extra.name("id");
            extra.value(profile.getId());
            extra.name("first_name");
            extra.value(profile.getFirstName());
            extra.name("last_name");
            extra.value(profile.getLastName());
            if (accessToken != null) {
                extra.name("granted_permissions");
                extra.value(JoinWithComma(accessToken.getPermissions()));
                extra.name("declined_permissions");
                extra.value(JoinWithComma(accessToken.getDeclinedPermissions()));
                extra.name("expired_permissions");
                extra.value(JoinWithComma(accessToken.getExpiredPermissions()));
            }
            extra.endObject();
        }
    }

    /**
     * Public because LoginActivity calls it. Writes {token, granted:[...], denied:[...]} from the
     * permissions granted or denied in this login.
     */
    public void writeLoginResult(JsonWriter extra, LoginResult loginResult) throws IOException {
        if (loginResult == null) {
            extra.nullValue();
        } else {
            extra.beginObject();
            extra.name("token");
            writeToken(extra, loginResult.getAccessToken());
            extra.name("granted");
            {
                extra.beginArray();
                for (String granted : loginResult.getRecentlyGrantedPermissions()) {
                    extra.value(granted);
                }
                extra.endArray();
            }
            extra.name("denied");
            {
                extra.beginArray();
                for (String denied : loginResult.getRecentlyDeniedPermissions()) {
                    extra.value(denied);
                }
                extra.endArray();
            }
            extra.endObject();
        }
    }

    private void writeToken(JsonWriter extra, AccessToken accessToken) throws IOException {
        if (accessToken == null) {
            extra.nullValue();
        } else {
            extra.beginObject();
            extra.name("uid");
            extra.value(accessToken.getUserId());
            extra.name("token");
            extra.value(accessToken.getToken());
            extra.name("expired");
            extra.value(accessToken.isExpired());
            extra.endObject();
        }
    }

    /**
     * Stores appID and starts SDK initialization. The ready callback posts its setup to a Handler
     * bound to the calling thread's Looper, so logger and tracker are created on that thread. It
     * then logs the app signature and a key hash for each signing certificate.
     */
    public void initialize(String appID) {
        log("initialize facebook sdk (1)");
        this.appID = appID;
        Handler mHandler = new Handler();
        FacebookSdk.InitializeCallback callback = new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                log("facebook initialized");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        log("activate app (from initialize)");
                        FacebookSdk.setAutoLogAppEventsEnabled(true);
                        logger = AppEventsLogger.newLogger(getActivity());
                        AppEventsLogger.activateApp(getActivity().getApplication());
                        // Stops any earlier tracker so that calling initialize again does not
                        // leave two trackers dispatching events.
                        if (profileTracker != null)
                            profileTracker.stopTracking();
                        // A new ProfileTracker starts tracking as soon as it is constructed. It
                        // sends the same {"profile":...} shape that getMyProfile returns.
                        profileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                StringWriter extraWriter = new StringWriter();
                                JsonWriter extra = new JsonWriter(extraWriter);
                                try {
                                    extra.beginObject();
                                    extra.name("profile");
                                    writeProfile(extra, currentProfile, AccessToken.getCurrentAccessToken());
                                    extra.endObject();
                                    extra.flush();
                                    dispatchStatusEventAsync("profile_changed", extraWriter.toString());
                                } catch (Throwable t) {
                                    log("in profile_tracker.changed: " + Utils.ExceptionToString(t));
                                }
                            }
                        };
                        // Sent only after logger and tracker exist, so ActionScript can log events
                        // once it receives init.
                        dispatchStatusEventAsync("init", "ok");
                    }
                });
            }
        };
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), callback);

        Log.d("meduzikane", "Facebook signature: " + FacebookSdk.getApplicationSignature(getActivity()) + "=");

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getApplication().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // "SHA" is SHA-1; each certificate's digest is Base64-encoded and logged as one key
            // hash.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("meduzikane", "KeyHash found: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("meduzikane", "Cannot get KeyHash, no such name");
        } catch (NoSuchAlgorithmException e) {
            Log.d("meduzikane", "Cannot get KeyHash, no algorithm found");
        }
    }

}
