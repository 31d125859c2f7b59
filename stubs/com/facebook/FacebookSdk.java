package com.facebook;

/** Stand-in for Facebook's FacebookSdk: keeps the flags it is given. */
public final class FacebookSdk {
    /**
     * Flags are only stored here, whereas the real SDK acts on them.
     */
    private static boolean s_debug, s_autoInit, s_autoLogAppEvents, s_advertiserId, s_initialized;

    public static void setIsDebugEnabled(boolean enabled) {
        s_debug = enabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        s_autoInit = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        s_autoLogAppEvents = enabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        s_advertiserId = enabled;
    }

    public static void fullyInitialize() {
        s_initialized = true;
    }

    public static boolean isInitialized() {
        return s_initialized;
    }
}
