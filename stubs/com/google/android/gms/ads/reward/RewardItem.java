/* Stand-in for the Google Mobile Ads SDK's RewardItem: what a watched rewarded video gives. */
package com.google.android.gms.ads.reward;

/**
 * No getType or getAmount here, unlike the Mobile Ads SDK's RewardItem.
 */
public class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
