/* Stand-in for the VK SDK's response parser: turns the service's response text into a value. */
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

public interface VKApiResponseParser<T> {
    T parse(String response) throws VKApiException;
}
