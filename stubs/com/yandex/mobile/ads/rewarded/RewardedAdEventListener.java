/* Stand-in for Yandex Mobile Ads' RewardedAdEventListener: the interstitial's events and the reward. */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

public interface RewardedAdEventListener extends InterstitialAdEventListener {
    void onRewarded(Reward reward);
}
