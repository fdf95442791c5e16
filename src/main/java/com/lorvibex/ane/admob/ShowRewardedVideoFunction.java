/*
 * Shows a loaded rewarded video and returns true if show was called, or false if none was loaded.
 * It returns null after logging a Throwable. Playback progress and the reward arrive separately as
 * "rewarded_event" status events.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

class ShowRewardedVideoFunction implements FREFunction {
    private AdMobManager manager;

    public ShowRewardedVideoFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            return FREObject.newObject(manager.showRewardedVideo());
        } catch (Throwable e) {
            ((ContextBase)freContext).log("ShowRewardedVideoReady: " + Utils.ExceptionToString(e));
        }

        return null;
    }
}
