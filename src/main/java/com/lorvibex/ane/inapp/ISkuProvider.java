/*
 * Lets other code read cached product details by id, or request fresh details through an
 * asynchronous callback.
 */
package com.lorvibex.ane.inapp;

import com.android.billingclient.api.SkuDetails;
import com.lorvibex.ane.utils.IAction;

import java.util.HashMap;
import java.util.List;

public interface ISkuProvider {
    SkuDetails get_sku(String sku);
    void query_sku_async(List<String> skus, IAction<HashMap<String, SkuDetails>> cb);
}
