/*
 * Adds a creation call told whether it runs in the main process, and an activity-result hook.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Intent;

public interface ICIScustomSDK1 extends ICIScustomSDK {
    void onCreateInAllProcesses(Application app, boolean isMainProcess);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
