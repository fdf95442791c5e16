/*
 * Exposes rewarded-video ads to an Adobe AIR app: getFunctions maps each ActionScript-facing name
 * to a small FREFunction object, and every one of them forwards to one AdMobManager held by this
 * context. Results come back either as call return values or as status events that the manager
 * dispatches through this context.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREFunction;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

public class AdMobExtension extends ContextBase {
    private AdMobManager manager;

    @Override
    public Map<String, FREFunction> getFunctions() {
        // The manager is created once and kept in the field, so later calls to getFunctions reuse
        // it, and every function object shares the same test-mode flag and ad instance.
        if(manager == null) {
            try {
                manager = new AdMobManager(this);
            } catch (Throwable e) {
                log("Exception in admanager! " + Utils.ExceptionToString(e));
            }
        }

        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put("initialize", new InitFunction(manager));
        functionMap.put("setTestMode", new SetTestModeFunction(manager));

        functionMap.put("cacheRewardedVideo", new CacheRewardedVideoFunction(manager));
        functionMap.put("isRewardedVideoReady", new IsRewardedVideoReadyFunction(manager));
        functionMap.put("showRewardedVideo", new ShowRewardedVideoFunction(manager));

        functionMap.put("lifecycle", new LifecycleFunction(manager));

        return functionMap;
    }

    @Override
    public void dispose() {

    }

    @Override
    public String getTag() {
        return "admob";
    }
}
