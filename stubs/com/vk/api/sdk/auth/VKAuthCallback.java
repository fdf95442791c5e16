/* Stand-in for the VK SDK's login callback: the outcome that VK.onActivityResult reads. */
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
