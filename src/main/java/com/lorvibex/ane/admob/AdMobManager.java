/*
 * Wraps the Google Mobile Ads rewarded-video API for the extension. initialize must run first,
 * because it creates the RewardedVideoAd that every other method uses, derives the test-device ID
 * and registers this object as the listener. Loading, showing and lifecycle calls pass through to
 * that ad instance. Each listener callback is turned into a status event with code
 * "rewarded_event" or "rewarded_error" for ActionScript.
 */
package com.lorvibex.ane.admob;

import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lorvibex.ane.ContextBase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdMobManager implements RewardedVideoAdListener {
    private ContextBase context;
    private RewardedVideoAd rewardedVideoAd;
    private String testDeviceID;
    private boolean testMode;

    public AdMobManager(ContextBase context) {
        this.context = context;
    }

    public void initialize(String adMobApplicationID) {
        // The uppercase hex MD5 of the device's ANDROID_ID, 32 characters from a 16-byte digest,
        // is kept so that later loads can mark this device as a test device.
        testDeviceID = md5(Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
        MobileAds.initialize(context.getActivity(), adMobApplicationID);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context.getActivity());
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // Dispatched only after the listener is attached, so ActionScript knows that load and show
        // calls can proceed.
        context.dispatchStatusEventAsync("init", "ok");
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean showRewardedVideo() {
        // When no ad is loaded, this returns false and shows nothing, so a cache call has to
        // finish loading first.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    public void loadRewardedVideoAd(String blockID) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The flag is read when each request is built, so setTestMode affects only loads started
        // after it.
        if (testMode) {
            builder.addTestDevice(testDeviceID);
        }
        rewardedVideoAd.loadAd(blockID, builder.build());
    }

    public boolean isRewardedVideoReady() {
        return rewardedVideoAd.isLoaded();
    }

    public void pause() {
        rewardedVideoAd.pause(context.getActivity());
    }

    public void resume() {
        rewardedVideoAd.resume(context.getActivity());
    }

    public void destroy() {
        rewardedVideoAd.destroy(context.getActivity());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        context.dispatchStatusEventAsync("rewarded_event", "ad_loaded");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The numeric code is sent as a decimal string, for example 3 becomes "3".
        context.dispatchStatusEventAsync("rewarded_error", Integer.toString(errorCode));
    }

    @Override
    public void onRewardedVideoAdOpened() {
        context.dispatchStatusEventAsync("rewarded_event", "ad_opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        context.dispatchStatusEventAsync("rewarded_event", "ad_started");
    }

    @Override
    public void onRewarded(RewardItem reward) {
        context.dispatchStatusEventAsync("rewarded_event", "rewarded");
    }

    @Override
    public void onRewardedVideoCompleted() {
        context.dispatchStatusEventAsync("rewarded_event", "ad_completed");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        context.dispatchStatusEventAsync("rewarded_event", "ad_closed");
    }

    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
