/* Stand-in for the Google Mobile Ads SDK's entry point: initialization and the rewarded video ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "Initialized for application " + applicationCode);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new instance on every call, while the SDK returns one shared instance.
        return new RewardedVideoAd(context);
    }
}
