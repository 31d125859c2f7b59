package com.facebook;

import java.util.Date;
import java.util.Set;

/** Stand-in for Facebook's AccessToken: the signed-in user's token, kept as the current one. */
public final class AccessToken {
    private static AccessToken s_current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    /**
     * Only holds the token in a static field for this process. The real SDK also stores the
     * current token in shared preferences and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        s_current = token;
    }

    public static boolean isCurrentAccessTokenActive() {
        return s_current != null && !s_current.isExpired();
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

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
