/* Stand-in for the VK SDK's illegal response exception: a response that could not be read. */
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {
    public VKApiIllegalResponseException(Throwable cause) {
        super("illegal response: " + cause.getMessage(), cause);
    }
}
