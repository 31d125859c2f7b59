package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google's GoogleSignIn: reads the sign-in screen's result as the real SDK does, an
 * account when it holds one, else an ApiException with the status code it carries.
 */
public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.getStringExtra("id") != null) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("id_token"), data.getStringExtra("email")));
        }
        int status = data == null ? CommonStatusCodes.INTERNAL_ERROR : data.getIntExtra("status", CommonStatusCodes.INTERNAL_ERROR);
        return Tasks.forException(new ApiException(new Status(status)));
    }
}
