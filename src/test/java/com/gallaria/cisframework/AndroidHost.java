package com.gallaria.cisframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the part of Android that Robolectric leaves out for an installed app: grants the
 * manifest's (normal) permissions, binds the app's own AppMeasurementService when Firebase binds
 * to it, and turns Firebase's log ("FA") to verbose, as `setprop log.tag.FA VERBOSE` does.
 */
public class AndroidHost {
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric knows no framework permission's protection level; every one the manifest
        // asks for (WAKE_LOCK, INTERNET, ACCESS_NETWORK_STATE) is a normal one.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent bind = new Intent("com.google.android.gms.measurement.START")
                .setComponent(new ComponentName(app, AppMeasurementService.class));
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        ShadowLog.setLoggable("FA", Log.VERBOSE);
    }
}
