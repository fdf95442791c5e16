/*
 * Maps a context type string from the AIR runtime to a new instance of the matching context class.
 * Each call builds a fresh object, so two requests for the same type give independent contexts.
 * initialize and dispose do nothing, leaving all setup to the contexts.
 */
package com.lorvibex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.lorvibex.ane.admob.AdMobExtension;
import com.lorvibex.ane.debug.DebugExtension;
import com.lorvibex.ane.facebook.FacebookExtension;
import com.lorvibex.ane.firebase.FirebaseExtension;
import com.lorvibex.ane.inapp.InappExtension;
import com.lorvibex.ane.ironsrc.IronsrcExtension;
import com.lorvibex.ane.kochava.KochavaExtension;
import com.lorvibex.ane.notification.NotificationExtension;
import com.lorvibex.ane.ok.OKExtension;
import com.lorvibex.ane.support.SupportExtension;
import com.lorvibex.ane.vk.VKExtension;
import com.lorvibex.ane.yandex.YandexExtension;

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
        // Matching is exact and case-sensitive, so a type such as "AdMob" falls through to the
        // default branch.
        switch (type) {
            case "admob":
                return new AdMobExtension();
            case "debug":
                return new DebugExtension();
            case "facebook":
                return new FacebookExtension();
            case "firebase":
                return new FirebaseExtension();
            case "inapp":
                return new InappExtension();
            case "ironsrc":
                return new IronsrcExtension();
            case "kochava":
                return new KochavaExtension();
            case "notification":
                return new NotificationExtension();
            case "ok":
                return new OKExtension();
            case "support":
                return new SupportExtension();
            case "vk":
                return new VKExtension();
            case "yandex":
                return new YandexExtension();
            default:
                // An unknown type yields null rather than an exception.
                return null;
        }
    }

    @Override
    public void dispose() {
    }
}
