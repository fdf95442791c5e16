/* Stand-in for the Facebook SDK's ShareDialog: only its Mode, which the extension keeps as a setting. */
package com.facebook.share.widget;

public class ShareDialog {
    public enum Mode {
        /**
         * Only AUTOMATIC here; the SDK's Mode also has NATIVE, WEB and FEED.
         */
        AUTOMATIC
    }
}
