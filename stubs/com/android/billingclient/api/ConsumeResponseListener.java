/* Stand-in for Play Billing's ConsumeResponseListener: hears a consumption's outcome. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
