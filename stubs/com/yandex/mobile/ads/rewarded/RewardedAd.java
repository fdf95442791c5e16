/*
 * Stand-in for Yandex Mobile Ads' RewardedAd: a block loads unless its id is empty; a loaded ad,
 * when shown, is shown, makes an impression (one US cent and a quarter), rewards and is dismissed,
 * all on the main thread, and is then no longer loaded.
 */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import org.json.JSONObject;

public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private RewardedAdEventListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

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
            listener.onRewarded(new Reward());
            listener.onAdDismissed();
        });
    }
}
