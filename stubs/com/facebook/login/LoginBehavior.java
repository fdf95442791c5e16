/* Stand-in for the Facebook SDK's LoginBehavior: where the login screen is shown. */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only NATIVE_WITH_FALLBACK here; the SDK's enum has further choices such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK
}
