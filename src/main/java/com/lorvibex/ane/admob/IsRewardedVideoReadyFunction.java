/*
 * Reports whether a rewarded video is loaded as a Boolean FREObject. Because Throwable is caught,
 * even errors are logged through the context. In that case the caller receives null rather than
 * true or false.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

public class IsRewardedVideoReadyFunction implements FREFunction {
    private AdMobManager manager;

    public IsRewardedVideoReadyFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            return FREObject.newObject(manager.isRewardedVideoReady());
        } catch (Throwable e) {
            ((ContextBase)freContext).log("IsRewardedVideoReady: " + Utils.ExceptionToString(e));
        }

        return null;
    }
}
