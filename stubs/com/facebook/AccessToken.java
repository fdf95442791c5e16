/* Stand-in for the Facebook SDK's AccessToken: the token a login gave, and the current one. */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.declinedPermissions = new HashSet<>(declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only stores the token here, where the SDK's setter also saves it on the device and
     * broadcasts the change to listeners.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    /** Permissions lapse only with time on the service; a fresh token has none lapsed. */
    public Set<String> getExpiredPermissions() {
        return Collections.emptySet();
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }
}
