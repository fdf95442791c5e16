/* Stand-in for the VK SDK's API configuration: the app's context and the API version calls are made with. */
package com.vk.api.sdk;

import android.content.Context;

public class VKApiConfig {
    private final Context context;

    public VKApiConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A fixed version string, not configurable as in the VK SDK.
     */
    public String getVersion() {
        return "5.131";
    }
}
