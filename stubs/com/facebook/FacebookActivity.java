package com.facebook;

import android.app.Activity;

/**
 * Stand-in for Facebook's sign-in and share screens (the service is not rebuilt here): LoginManager
 * and ShareDialog start it for a result, and its answer reaches the caller's onActivityResult.
 * Extras of the answer: user_id, access_token, permissions (String[]), expires (ms), or error;
 * post_id for a share.
 */
public class FacebookActivity extends Activity {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;
}
