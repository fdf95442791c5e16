/* Stand-in for the VK SDK's API command: work that VK.execute runs with the API manager. */
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<T> {
    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;

    public final T execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }
}
