/* Stand-in for the VK SDK's execution exception: an error the service answered, with its code. */
package com.vk.api.sdk.exceptions;

public class VKApiExecutionException extends VKApiException {
    public VKApiExecutionException(int code, String message, Throwable cause) {
        super("error " + code + ": " + message, cause);
    }
}
