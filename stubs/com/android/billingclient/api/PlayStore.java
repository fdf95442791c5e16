/* Stand-in for the Play Store's side of billing: the catalogue the host fills, the purchases owned and whether the person pays. */
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class PlayStore {
    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static boolean payNext;

    /** Opens the store with these products (their store JSON), nothing owned and nobody paying. */
    public static void open(String... products) throws JSONException {
        catalogue.clear();
        owned.clear();
        payNext = false;
        for (String product : products) {
            SkuDetails details = new SkuDetails(product);
            catalogue.put(details.getSku(), details);
        }
    }

    /** The person pays in the next billing flow; without this call a flow is canceled. */
    public static void payNextPurchase() {
        payNext = true;
    }
}
