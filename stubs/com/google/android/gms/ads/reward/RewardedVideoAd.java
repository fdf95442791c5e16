/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video ad: loads an ad for a unit id and plays
 * it, telling its listener on the main looper; while paused, callbacks wait for resume.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoAd {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> held = new ArrayList<>();
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean paused;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            tell(() -> listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST));
            return;
        }
        if (request.isTestDevice(context)) {
            Log.i("Ads", "This request is sent from a test device: serving a test ad for " + adUnitId);
        }
        // Any non-empty unit id loads, with no network request, unlike the SDK.
        tell(() -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Plays no video: the whole callback sequence, reward included, is posted at once.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        tell(() -> listener.onRewardedVideoAdOpened());
        tell(() -> listener.onRewardedVideoStarted());
        tell(() -> listener.onRewarded(new RewardItem("reward", 1)));
        tell(() -> listener.onRewardedVideoCompleted());
        tell(() -> listener.onRewardedVideoAdClosed());
    }

    public void pause(Context context) {
        paused = true;
    }

    public void resume(Context context) {
        paused = false;
        List<Runnable> waiting = new ArrayList<>(held);
        held.clear();
        for (Runnable callback : waiting) {
            tell(callback);
        }
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
        held.clear();
    }

    private void tell(final Runnable callback) {
        handler.post(() -> {
            if (paused) {
                held.add(callback);
            } else if (listener != null) {
                callback.run();
            }
        });
    }
}
