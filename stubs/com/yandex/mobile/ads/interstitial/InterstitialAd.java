/*
 * Stand-in for Yandex Mobile Ads' InterstitialAd: a block loads unless its id is empty; a loaded ad,
 * when shown, is shown, makes an impression (one US cent and a quarter) and is dismissed, all on the
 * main thread, and is then no longer loaded. While the host has the person click the ads
 * (setPersonClicks), a show also plays the click, which leaves the app and returns, before the
 * dismissal. RewardedAd extends it.
 */
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import org.json.JSONObject;

public class InterstitialAd {
    private static boolean personClicks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    protected InterstitialAdEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** The stand-in's setting: the host, playing the person, clicks each ad shown while it is set. */
    public static void setPersonClicks(boolean clicks) {
        personClicks = clicks;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The request is ignored and nothing is fetched, so an empty block id is the only way a load
     * fails here; the real SDK loads the ad from the service.
     */
    public void loadAd(AdRequest request) {
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError("invalid block id"));
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        main.post(() -> {
            listener.onAdShown();
            listener.onImpression(new ImpressionData("{\"currency\":\"USD\",\"revenue\":0.0125,\"blockId\":"
                    + JSONObject.quote(adUnitId) + "}"));
            reward();
            if (personClicks) {
                listener.onAdClicked();
                listener.onLeftApplication();
                listener.onReturnedToApplication();
            }
            listener.onAdDismissed();
        });
    }

    /** A rewarded ad rewards between the impression and the dismissal. */
    protected void reward() {
    }
}
