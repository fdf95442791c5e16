/*
 * Returns the extension's access-token JSON to ActionScript as a string. If anything throws, it
 * logs the error and returns null.
 */
package com.lorvibex.ane.facebook;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

public class GetAccessTokenFunction implements FREFunction {
    private FacebookExtension facebookExtension;

    public GetAccessTokenFunction(FacebookExtension facebookExtension) {
        this.facebookExtension = facebookExtension;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            return FREObject.newObject(facebookExtension.getAccessToken());
        } catch (Exception e) {
            facebookExtension.log("in initialize: " + Utils.ExceptionToString(e));
        }
        return null;
    }
}
