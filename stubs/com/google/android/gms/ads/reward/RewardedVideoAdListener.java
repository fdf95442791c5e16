/* Stand-in for the Google Mobile Ads SDK's RewardedVideoAdListener: the rewarded video's callbacks. */
package com.google.android.gms.ads.reward;

/**
 * Lacks the SDK's onRewardedVideoAdLeftApplication callback.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewarded(RewardItem reward);

    void onRewardedVideoCompleted();

    void onRewardedVideoAdClosed();
}
