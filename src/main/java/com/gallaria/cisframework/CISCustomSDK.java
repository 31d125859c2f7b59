/*
 * Gives SDK plug-ins empty defaults for the Application and Activity callbacks, so a subclass
 * overrides only the hooks it needs. Beyond the ICIScustomSDK contract it adds hooks for base
 * context, termination, configuration changes, activity results, restarts, new intents, back
 * presses and permission results, each taking the Application or Activity it concerns.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Base class for SDK plug-ins: every call CISApplication forwards does nothing until overridden.
 */
public class CISCustomSDK implements ICIScustomSDK {
    public void attachBaseContext(Application app, Context base) {
    }

    public void onCreate(Application app) {
    }

    public void onTerminate(Application app) {
    }

    public void onConfigurationChanged(Application app, Configuration newConfig) {
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Unlike the version in ICIScustomSDK1, this one also receives the Activity.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onActivityRestart(Activity activity) {
    }

    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
