package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/**
 * Stand-in for Google's sign-in screen (the sign-in service is not rebuilt here): started for a
 * result by GoogleSignInClient's intent; its answer carries the account (id, id_token, email) or
 * a status code (12501 when the user cancelled).
 */
public class GoogleSignInActivity extends Activity {
}
