/*
 * Forwards the four Application callbacks it overrides to the CISApplication singleton, passing
 * itself so the handlers can use the Application.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The Application the manifest names: hands its calls to CISApplication.
 */
public class CISFrameworkApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // super runs first in each override, so the base context is attached before CISApplication
        // sees it.
        super.attachBaseContext(base);
        CISApplication.getInstance().attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CISApplication.getInstance().onCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CISApplication.getInstance().onTerminate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CISApplication.getInstance().onConfigurationChanged(this, newConfig);
    }
}
