package com.google.android.gms.auth.api.signin;

/** Stand-in for Google's GoogleSignInOptions: what the sign-in asks for. */
public class GoogleSignInOptions {
    /**
     * Asks for nothing here, while Google's DEFAULT_SIGN_IN already requests the user id and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false);

    final boolean requestId;
    final String serverClientId;
    final boolean requestEmail;

    private GoogleSignInOptions(boolean requestId, String serverClientId, boolean requestEmail) {
        this.requestId = requestId;
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean requestId;
        private String serverClientId;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestId = options.requestId;
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        public Builder requestId() {
            requestId = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestId, serverClientId, requestEmail);
        }
    }
}
