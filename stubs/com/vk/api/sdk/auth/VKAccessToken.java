/* Stand-in for the VK SDK's access token: the user id and the token the login screen issued, kept in preferences. */
package com.vk.api.sdk.auth;

import android.content.SharedPreferences;

public class VKAccessToken {
    public static final Companion Companion = new Companion();

    private final int userId;
    private final String accessToken;

    public VKAccessToken(int userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * This stub only checks that the token text is non-empty, while the VK SDK also treats an
     * expired token as invalid.
     */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public void save(SharedPreferences preferences) {
        preferences.edit().putInt("user_id", userId).putString("access_token", accessToken).apply();
    }

    public static final class Companion {
        /** The stored token, or null when none is stored. */
        public VKAccessToken restore(SharedPreferences preferences) {
            if (!preferences.contains("access_token")) {
                return null;
            }
            return new VKAccessToken(preferences.getInt("user_id", 0), preferences.getString("access_token", null));
        }
    }
}
