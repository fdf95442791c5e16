/*
 * Stand-in for the ironSource mediation SDK: after init one rewarded video stays available and an
 * interstitial loads on request; capping is what the host sets (setPlacementCapped). While the host
 * has the person click the ads (setPersonClicks), a show also plays the click before the close.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_NO_AD_TO_SHOW = 2;

    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean rewardedVideoInitialized;
    private static boolean interstitialInitialized;
    private static boolean rewardedVideoAvailable;
    private static boolean interstitialReady;
    private static boolean rewardedVideoCapped;
    private static boolean interstitialCapped;
    private static boolean personClicks;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /** The stand-in's setting: the host's capping of an ad unit's placements. */
    public static void setPlacementCapped(AD_UNIT unit, boolean capped) {
        if (unit == AD_UNIT.REWARDED_VIDEO) {
            rewardedVideoCapped = capped;
        } else {
            interstitialCapped = capped;
        }
    }

    /** The stand-in's setting: the host, playing the person, clicks each ad shown while it is set. */
    public static void setPersonClicks(boolean clicks) {
        personClicks = clicks;
    }

    /**
     * The app key is only logged: any key initializes, and rewarded video turns available on the
     * next main-looper turn without loading an ad.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        Log.d("IronSource", "init with app key " + appKey);
        for (AD_UNIT unit : units) {
            if (unit == AD_UNIT.REWARDED_VIDEO) {
                rewardedVideoInitialized = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        rewardedVideoAvailable = true;
                        if (rewardedVideoListener != null) {
                            rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                        }
                    }
                });
            } else if (unit == AD_UNIT.INTERSTITIAL) {
                interstitialInitialized = true;
            }
        }
    }

    public static String getAdvertiserId(Context context) {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    /**
     * Ignores the placement name: one host-set flag caps every placement.
     */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return rewardedVideoCapped;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        RewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        if (!rewardedVideoAvailable) {
            listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_AD_TO_SHOW, "no rewarded video to show"));
            return;
        }
        // Plays nothing: callbacks run at once on the caller's thread in this fixed order, and
        // availability stays true afterwards; with the SDK the reward may come before or after the
        // close.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(new Placement());
        if (personClicks) {
            listener.onRewardedVideoAdClicked(new Placement());
        }
        listener.onRewardedVideoAdClosed();
    }

    public static void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Ready whenever interstitial was initialized; no ad is fetched.
                interstitialReady = interstitialInitialized;
                if (interstitialListener == null) {
                    return;
                }
                if (interstitialReady) {
                    interstitialListener.onInterstitialAdReady();
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "interstitial not initialized"));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return interstitialCapped;
    }

    public static void showInterstitial() {
        InterstitialListener listener = interstitialListener;
        if (listener == null) {
            return;
        }
        if (!interstitialReady) {
            listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_AD_TO_SHOW, "no interstitial ready"));
            return;
        }
        interstitialReady = false;
        listener.onInterstitialAdOpened();
        listener.onInterstitialAdShowSucceeded();
        if (personClicks) {
            listener.onInterstitialAdClicked();
        }
        listener.onInterstitialAdClosed();
    }

    public static void onPause(Activity activity) {
        Log.d("IronSource", "onPause " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        Log.d("IronSource", "onResume " + activity.getLocalClassName());
    }
}
