package com.lorvibex.ane.admob;

import android.provider.Settings;

import com.lorvibex.ane.ContextBase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdMobManager {
    private ContextBase context;
    private String testDeviceID;
    private boolean testMode;

    public AdMobManager(ContextBase context) {
        this.context = context;
    }

    public void initialize(String adMobApplicationID) {
        // The test device ID is the MD5 of ANDROID_ID in uppercase hex. A null ID throws here, so
        // no "init" event is sent and the caller's catch handles it.
        testDeviceID = md5(Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
        context.dispatchStatusEventAsync("init", "ok");
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean showRewardedVideo() {
        return false;
    }

    public void loadRewardedVideoAd(String blockID) {

    }

    public boolean isRewardedVideoReady() {
        return false;
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}

    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Falls back to an empty string when MD5 is unavailable.
        return "";
    }
}
