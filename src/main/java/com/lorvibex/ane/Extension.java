package com.lorvibex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.lorvibex.ane.debug.DebugExtension;
import com.lorvibex.ane.kochava.KochavaExtension;
import com.lorvibex.ane.notification.NotificationExtension;

/**
 * The initializer that the AIR runtime loads: it creates a context for each type, the contexts'
 * getTag() values.
 */
public class Extension implements FREExtension {
    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String type) {
        switch (type) {
            case "debug":
                return new DebugExtension();
            case "kochava":
                return new KochavaExtension();
            case "notification":
                return new NotificationExtension();
            default:
                return null;
        }
    }

    @Override
    public void dispose() {
    }
}
