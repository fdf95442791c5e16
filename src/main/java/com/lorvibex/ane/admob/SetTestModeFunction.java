/*
 * Reads the first argument as a Boolean and stores it with setTestMode. The flag changes only
 * requests built by later cacheRewardedVideo calls, not an ad already loading or loaded.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SetTestModeFunction implements FREFunction {
    private AdMobManager manager;

    public SetTestModeFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            boolean testMode = freObjects[0].getAsBool();
            manager.setTestMode(testMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
