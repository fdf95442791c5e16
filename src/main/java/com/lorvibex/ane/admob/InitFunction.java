/*
 * Bridges "initialize" to AdMobManager.initialize, using the first argument as the application ID.
 * Any exception, including a missing argument, is printed and swallowed, so success is signalled
 * only by the "init" status event.
 */
package com.lorvibex.ane.admob;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitFunction implements FREFunction {
    private AdMobManager manager;

    public InitFunction(AdMobManager manager) {
        this.manager = manager;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        try {
            String adMobApplicationID = freObjects[0].getAsString();
            manager.initialize(adMobApplicationID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
