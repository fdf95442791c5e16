/*
 * Wraps the Google Play Billing client for the AIR runtime, where each declared function either
 * returns a value or completes an AsyncOperation from a billing callback. "initialize" builds the
 * client that the other functions dereference, and "connect" must succeed before products,
 * purchases or consumption are requested. Connect requests arriving during a handshake are queued,
 * and onBillingSetupFinished resolves them together. Product queries fill a cache that "purchase"
 * needs in order to launch the billing flow. The purchase outcome comes back through
 * onPurchasesUpdated, which resolves the pending request or broadcasts a "purchases_update" event.
 * Results are returned as JSON objects holding a status name and lists of ids.
 */
package com.lorvibex.ane.inapp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.facebook.FacebookExtension;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IAction;
import com.lorvibex.ane.utils.IAction2;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;
import com.lorvibex.ane.yandex.YandexExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappExtension extends ContextBase implements PurchasesUpdatedListener, BillingClientStateListener, ISkuProvider {
    /**
     * Null until "initialize" runs. Every other function calls into it, so "initialize" has to
     * come first.
     */
    private BillingClient billingClient;

    /**
     * Handshake states: connect() sets CONNECTING, which onBillingSetupFinished replaces with
     * CONNECTED or DISCONNECTED. onBillingServiceDisconnected also resets the state to
     * DISCONNECTED.
     */
    private final static int STATUS_DISCONNECTED = 0;
    private final static int STATUS_CONNECTED = 1;
    private final static int STATUS_CONNECTING = 2;

    private int connectionStatus = STATUS_DISCONNECTED;
    /**
     * "connect" operations waiting on the current handshake. onBillingSetupFinished resolves all
     * of them with the same outcome and then empties the list.
     */
    private final ArrayList<AsyncOperation> connection_asyncs = new ArrayList<>();
    /**
     * Product details keyed by product id, filled by every product query and never cleared.
     * "purchase" and get_sku read from it, so a product has to be queried before it can be bought.
     */
    private final Dictionary<String, SkuDetails> skus = new Hashtable<>();
    /**
     * The one purchase awaiting its outcome in onPurchasesUpdated. It is null when no purchase
     * started through "purchase" is pending.
     */
    private AsyncOperation billing_request;

    @Override
    public void declare_functions() {
        final InappExtension self = this;

        this.async_function("initialize", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                log("Creating Billing client.");
                // The extension itself is registered as the purchases listener, so every billing
                // flow result lands in onPurchasesUpdated.
                billingClient = BillingClient.newBuilder(getActivity())
                        .setListener(self)
                        .enablePendingPurchases()
                        .build();
                async.resolve_success(true);
            }
        });

        this.function("isConnected", new IFREFunction() {
            @Override
            public FREObject run(FREContext freContext, FREObject[] args) throws Throwable {
                // Reports the client's own readiness rather than connectionStatus, so it can
                // return false while the status still says connected.
                return FREObject.newObject(billingClient.isReady());
            }
        });

        this.async_function("connect", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                // Because && binds tighter than ||, a new handshake starts either when
                // disconnected or when the status says connected but the client is not ready. For
                // example, CONNECTED with isReady() false resets the status, queues the operation
                // and reconnects.
                if (connectionStatus == STATUS_DISCONNECTED || connectionStatus == STATUS_CONNECTED && !billingClient.isReady()) {
                    connectionStatus = STATUS_DISCONNECTED;
                    connection_asyncs.add(async);
                    connect();
                } else {
                    // During a handshake, the request joins the queue and completes with the
                    // others. Otherwise the client is connected and ready, so the request succeeds
                    // at once.
                    if (connectionStatus == STATUS_CONNECTING) {
                        connection_asyncs.add(async);
                    } else {
                        async.resolve_success(true);
                    }
                }
            }
        });

        this.async_function("consumePurchase", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                if (!billingClient.isReady()) {
                    throw new Exception("billing client is not ready");
                }

                // args[0] is a purchase token, the same value that purchases_to_json reports as
                // "purchase_id".
                String purchaseToken = args[0].getAsString();
                log("consume started");

                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        try {
                            // A non-OK code rejects the operation with the code's name and the
                            // debug message, for example "item_not_owned: ...".
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                log("consumed");
                                async.resolve_success(true);
                            } else {
                                log("consumption failed");

                                async.resolve_error(
                                    result_to_string(billingResult.getResponseCode()) + ": " + billingResult.getDebugMessage()
                                );
                            }
                        } catch (Throwable exc) {
                            // Anything thrown while resolving becomes a rejection, so the
                            // operation still completes instead of the throwable escaping the
                            // billing callback.
                            log("consume error");
                            async.resolve_error(exc);
                        }
                    }
                });
            }
        });

        this.async_function("queryPurchases", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                if (!billingClient.isReady()) {
                    throw new Exception("billing client is not ready");
                }

                // Only one-time products of the INAPP type are queried; subscriptions are not
                // included.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Before resolving, the returned purchases are passed to the Facebook and
                        // Yandex extensions' purchase logging, using their active instances.
                        FacebookExtension.GetInstance().log_purchases(list, self);
                        YandexExtension.GetInstance().logPurchases(list, self);
                        async.resolve_success(purchases_to_json(billingResult, list));
                    }
                });
            }
        });

        this.async_function("purchase", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                if (!billingClient.isReady()) {
                    throw new Exception("billing client is not ready");
                }

                String productId = args[0].getAsString();
                // Only ids already cached by an earlier product query can be bought; any other id
                // throws with a "not found" message.
                SkuDetails sku = skus.get(productId);
                if (sku == null) {
                    throw new Exception("sku '" + productId + "' not found");
                }

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(sku)
                        .build();
                // Only one purchase is tracked at a time, because onPurchasesUpdated resolves a
                // single request. An older pending request is rejected with "canceled" before the
                // new one takes its place.
                if (billing_request != null) {
                    billing_request.resolve_error("canceled");
                    billing_request = null;
                }

                billing_request = async;

                // The outcome does not come from this call. It arrives later in
                // onPurchasesUpdated, which resolves billing_request.
                billingClient.launchBillingFlow(getActivity(), params);
            }
        });

        this.async_function("queryProducts", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation async, FREContext freContext, FREObject[] args) throws Throwable {
                // The ids arrive as one comma-separated string; for example, "coins_10,coins_50"
                // gives two ids, and surrounding spaces are not trimmed. The local list shadows
                // the cache field of the same name.
                String[] ids = args[0].getAsString().split(",");
                List<String> skus = Arrays.asList(ids);

                query_products(skus, new IAction2<BillingResult, HashMap<String, SkuDetails>>() {
                    @Override
                    public void invoke(BillingResult billingResult, HashMap<String, SkuDetails> result) {
                        // The map holds only the products the store returned, so ids it does not
                        // know are simply missing from the reply.
                        final ArrayList<SkuDetails> list = new ArrayList<>(result.values());
                        async.resolve_success(products_to_json(billingResult, list));
                    }
                });
            }
        });
    }

    /**
     * Queries store details for one-time products, caches each returned entry, and passes the raw
     * result plus a map keyed by product id to the callback. It throws an Error rather than an
     * Exception when the client is not ready.
     */
    private void query_products(List<String> skus, IAction2<BillingResult, HashMap<String, SkuDetails>> callback) {
        if (!billingClient.isReady()) {
            throw new Error("billing client is not ready");
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        HashMap<String, SkuDetails> result = new HashMap<>();

                        // A null list still leads to a callback, with an empty map.
                        if (skuDetailsList != null) {
                            for (SkuDetails d: skuDetailsList) {
                                // Each entry is written both to the field cache that "purchase"
                                // reads and to this query's own result map.
                                InappExtension.this.skus.put(d.getSku(), d);
                                result.put(d.getSku(), d);
                            }
                        }

                        callback.invoke(billingResult, result);
                    }
                });
    }

    public void connect() {
        // The status is set before the connection starts, so "connect" calls arriving in the
        // meantime join the queue instead of starting a second handshake.
        connectionStatus = STATUS_CONNECTING;
        billingClient.startConnection(InappExtension.this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Every queued operation gets the same outcome: success, or an exception naming the
        // response code and debug message. The queue is cleared afterwards in both cases.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("connection succeeded");
            this.connectionStatus = STATUS_CONNECTED;
            for (AsyncOperation op: this.connection_asyncs) {
                op.resolve_success(true);
            }
        } else {
            log("connection failed ("
                    + result_to_string(billingResult.getResponseCode())
                    + "): "
                    + billingResult.getDebugMessage()
            );
            this.connectionStatus = STATUS_DISCONNECTED;
            for (AsyncOperation op: this.connection_asyncs) {
                op.resolve_error(new Exception(
                        "connection failed ("
                                + result_to_string(billingResult.getResponseCode())
                                + "): "
                                + billingResult.getDebugMessage()
                ));
            }
        }
        this.connection_asyncs.clear();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the status changes and nothing reconnects here, so the next "connect" call starts a
        // new handshake.
        this.connectionStatus = STATUS_DISCONNECTED;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // With a null list, the logging to the other extensions is skipped, but a result is still
        // produced below.
        if (list != null) {
            FacebookExtension.GetInstance().log_purchases(list, this);
            YandexExtension.GetInstance().logPurchases(list, this);
        }

        // A purchase not started through "purchase" is broadcast as a "purchases_update" event
        // carrying the JSON text. Otherwise the JSON resolves the pending request and the slot is
        // freed. With a null list, the JSON holds only "status", plus "error" when the code is not
        // OK.
        if (this.billing_request == null) {
            this.dispatchStatusEventAsync("purchases_update",
                    purchases_to_json(billingResult, list).toString());
        } else {
            this.billing_request.resolve_success(purchases_to_json(billingResult, list));
            this.billing_request = null;
        }
    }

    /**
     * Builds a JSON object with "status" always set, "products" only when the list is non-null,
     * and "error" only for a non-OK code. Each price appears both as the store's display string
     * and in micros, so 0.99 becomes 990000.
     */
    private JSONObject products_to_json(BillingResult billingResult, List<SkuDetails> list) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", result_to_string(billingResult.getResponseCode()));
            if (list != null) {
                JSONArray purchases = new JSONArray();
                for (SkuDetails p : list) {
                    JSONObject jp = new JSONObject();
                    jp.put("product_id", p.getSku());
                    jp.put("price_string", p.getPrice());
                    jp.put("currency", p.getPriceCurrencyCode());
                    jp.put("price", p.getPriceAmountMicros());
                    purchases.put(jp);
                }
                object.put("products", purchases);
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                object.put("error", billingResult.getDebugMessage());
            }
        } catch (JSONException e) {
        }
        // If a JSONException occurs, the object is returned holding only the fields added before
        // it.
        return object;
    }

    /**
     * Logs the purchased ids, then builds the same shape as products_to_json, with a "purchases"
     * array of product id and purchase token pairs.
     */
    private JSONObject purchases_to_json(BillingResult billingResult, List<Purchase> list) {
        log("got purchases");
        if (list != null) {
            for (Purchase purchase: list) {
                log("purchase " + purchase.getSkus().toString());
            }
        }
        log("end purchases");

        JSONObject object = new JSONObject();
        try {
            object.put("status", result_to_string(billingResult.getResponseCode()));
            if (list != null) {
                JSONArray purchases = new JSONArray();
                for (Purchase p : list) {
                    // Purchases covering several products, or none, are left out, because each
                    // entry carries exactly one product id.
                    if (p.getSkus().size() != 1) {
                        continue;
                    }

                    JSONObject jp = new JSONObject();
                    jp.put("product_id", p.getSkus().get(0));
                    jp.put("purchase_id", p.getPurchaseToken());
                    purchases.put(jp);
                }
                object.put("purchases", purchases);
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                object.put("error", billingResult.getDebugMessage());
            }
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * Numeric response codes that result_to_string turns into names. Any code not listed here maps
     * to "invalid_code".
     */
    public static final int SERVICE_TIMEOUT = -3;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    /**
     * For example, code 7 gives "item_already_owned", while 12 matches no case and gives
     * "invalid_code".
     */
    private String result_to_string(int responseCode) {
        switch (responseCode) {
            case SERVICE_TIMEOUT: return "service_timeout";
            case FEATURE_NOT_SUPPORTED: return "feature_not_supported";
            case SERVICE_DISCONNECTED: return "service_disconnected";
            case OK: return "ok";
            case USER_CANCELED: return "user_canceled";
            case SERVICE_UNAVAILABLE: return "service_unavailable";
            case BILLING_UNAVAILABLE: return "billing_unavailable";
            case ITEM_UNAVAILABLE: return "item_unavailable";
            case DEVELOPER_ERROR: return "developer_error";
            case ERROR: return "error";
            case ITEM_ALREADY_OWNED: return "item_already_owned";
            case ITEM_NOT_OWNED: return "item_not_owned";
            default: return "invalid_code";
        }
    }

    @Override
    public SkuDetails get_sku(String sku) {
        // Returns null for a product that no query has returned yet.
        return skus.get(sku);
    }

    @Override
    public void query_sku_async(List<String> skus, IAction<HashMap<String, SkuDetails>> cb) {
        // Only the product map is passed on and the billing result is dropped, so an error
        // response reaches the callback as an empty or partial map. The not-ready Error from
        // query_products still propagates to the caller.
        query_products(skus, new IAction2<BillingResult, HashMap<String, SkuDetails>>() {
            @Override
            public void invoke(BillingResult billingResult, HashMap<String, SkuDetails> skus) {
                cb.invoke(skus);
            }
        });
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getTag() {
        return "inapp";
    }
}
