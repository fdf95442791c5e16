/* Stand-in for the VK SDK's API exception: any failure of an API call. */
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
