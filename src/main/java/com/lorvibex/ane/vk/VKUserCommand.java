/*
 * Calls users.get with only fields=photo_200 and the manager's configured API version. The
 * response is parsed into a VKUser by VKUserCommandResponseParser.
 */
package com.lorvibex.ane.vk;

import androidx.annotation.NonNull;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

public class VKUserCommand extends ApiCommand<VKUser> {
    @Override
    protected VKUser onExecute(@NonNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // Requesting photo_200 makes the response include the key that VKUser.Parse reads for the
        // photo.
        VKMethodCall call = new VKMethodCall.Builder()
                .method("users.get")
                .args("fields", "photo_200")
                .version(manager.getConfig().getVersion())
                .build();
        return manager.execute(call, new VKUserCommandResponseParser());
    }
}
