package com.facebook.ads;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Audience Network's AudienceNetworkAds (the ad network is not rebuilt here):
 * initialize marks it initialized and reports that to the listener.
 */
public class AudienceNetworkAds {
    private static boolean s_initialized = false;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            // Initialization always succeeds and reports at once on the calling thread; Facebook's
            // SDK initializes in the background and can report a failure.
            s_initialized = true;
            if (listener != null)
                listener.onInitialized(new InitResult(true, "Initialized"));
        }
    }

    public static boolean isInitialized(Context context) {
        return s_initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /** The ads process is the one named "<package>:adsprocess". */
    public static boolean isInAdsProcess(Context context) {
        return Application.getProcessName().endsWith(":adsprocess");
    }
}
