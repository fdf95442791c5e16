/*
 * Bridges "cacheRewardedVideo" to loadRewardedVideoAd, using the first argument as the blockID,
 * and always returns null. The load result arrives later as a "rewarded_event" or "rewarded_error"
 * status event.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CacheRewardedVideoFunction implements FREFunction {
    private AdMobManager manager;

    public CacheRewardedVideoFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            String blockID = freObjects[0].getAsString();
            manager.loadRewardedVideoAd(blockID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
