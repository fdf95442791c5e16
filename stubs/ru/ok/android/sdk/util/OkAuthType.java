/* Stand-in for the OK SDK's OkAuthType: which way of signing in the service may use. */
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
