/* Stand-in for the VK SDK's access scopes that a login asks for. */
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS,
    WALL
}
