package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;

/**
 * An SDK class that names this interface itself is created in attachBaseContext.
 */
public interface ICISAttachBaseContext {
    void attachBaseContext(Application app, Context base);
}
