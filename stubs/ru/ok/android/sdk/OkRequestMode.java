/* Stand-in for the OK SDK's OkRequestMode: how an API call is sent; only the default is used. */
package ru.ok.android.sdk;

public final class OkRequestMode {
    private static final OkRequestMode DEFAULT = new OkRequestMode();

    public static OkRequestMode getDEFAULT() {
        return DEFAULT;
    }
}
