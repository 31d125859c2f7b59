package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;

/**
 * An SDK plug-in created from CISFrameworkData. It gets onCreate and the main activity's lifecycle.
 */
public interface ICIScustomSDK {
    void onCreate(Application app);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
