package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Stand-in for Facebook's LoginManager: starts the sign-in screen (FacebookActivity) for a result;
 * the result, through the activity's onActivityResult and CallbackManager, makes the current
 * AccessToken: OK with user_id becomes onSuccess, an error extra onError, anything else onCancel.
 */
public class LoginManager {
    private static final long DEFAULT_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static LoginManager s_instance;

    public static LoginManager getInstance() {
        if (s_instance == null)
            s_instance = new LoginManager();
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookActivity.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK && data.getStringExtra("user_id") != null) {
                String[] granted = data.getStringArrayExtra("permissions");
                AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                        new HashSet<>(granted == null ? Arrays.asList() : Arrays.asList(granted)),
                        new Date(data.getLongExtra("expires", System.currentTimeMillis() + DEFAULT_LIFETIME_MS)));
                // Only the token becomes current; Facebook's LoginManager also fetches the current
                // Profile after a login.
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Any permission passes; Facebook's version throws FacebookException for a publish or
        // manage permission.
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("permissions", permissions == null ? new String[0] : permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, FacebookActivity.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
