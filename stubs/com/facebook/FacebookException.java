/* Stand-in for the Facebook SDK's FacebookException: a failure the SDK or the service reports. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
