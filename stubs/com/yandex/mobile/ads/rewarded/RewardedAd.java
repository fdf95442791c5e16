/*
 * Stand-in for Yandex Mobile Ads' RewardedAd: an InterstitialAd whose show also rewards, between
 * the impression and the dismissal.
 */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.interstitial.InterstitialAd;

public class RewardedAd extends InterstitialAd {
    public RewardedAd(Context context) {
        super(context);
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        setInterstitialAdEventListener(listener);
    }

    @Override
    protected void reward() {
        ((RewardedAdEventListener) listener).onRewarded(new Reward());
    }
}
