/*
 * Passes the app id from the first argument to initialize. Readiness arrives later as the "init"
 * status event, so this call always returns null; exceptions are only logged.
 */
package com.lorvibex.ane.facebook;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

public class InitFunction implements FREFunction {
    private FacebookExtension facebookExtension;

    public InitFunction(FacebookExtension facebookExtension) {
        this.facebookExtension = facebookExtension;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            String appID = freObjects[0].getAsString();
            facebookExtension.initialize(appID);
        } catch (Exception e) {
            facebookExtension.log("in initialize: " + Utils.ExceptionToString(e));
        }
        return null;
    }
}
