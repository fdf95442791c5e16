/*
 * Forwards a logout request from the AIR runtime to the Facebook extension. Any exception is
 * written to that extension's log instead of being thrown, and the function always returns null.
 */
package com.lorvibex.ane.facebook;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

public class LogoutFunction implements FREFunction {
    private FacebookExtension facebookExtension;

    public LogoutFunction(FacebookExtension facebookExtension) {
        this.facebookExtension = facebookExtension;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            facebookExtension.logout();
        } catch(Exception exc) {
            facebookExtension.log("in logout: " + Utils.ExceptionToString(exc));
        }
        return null;
    }
}
