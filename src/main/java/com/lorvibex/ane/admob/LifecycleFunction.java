/*
 * Forwards lifecycle changes from ActionScript to the rewarded-video ad: "pause", "resume" and
 * "exit" in the first argument map to the manager's pause, resume and destroy. Any other string
 * does nothing, and exceptions are swallowed without logging.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class LifecycleFunction implements FREFunction {
    private AdMobManager manager;

    public LifecycleFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            String action = freObjects[0].getAsString();

            if (action.equals("pause")) {
                manager.pause();
            } else if (action.equals("resume")) {
                manager.resume();
            } else if (action.equals("exit")) {
                manager.destroy();
            }
        } catch (Exception e) {
        }

        return null;
    }
}
