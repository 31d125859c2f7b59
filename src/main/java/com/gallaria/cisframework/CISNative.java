/*
 * Static helpers read the app's BuildConfig, shared preferences and installed packages; the
 * instance handles the ShowToast message and builds outgoing messages under PROTOCOL, sending them
 * through CISApiDispatcher.SendMessage.
 */
package com.gallaria.cisframework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

import java.util.HashMap;

/**
 * The framework's own receiver and the last SDK in the list: native asks it for toasts, and it
 * tells native of configuration changes and permission results.
 */
public class CISNative extends CISCustomSDK implements CISApiDispatcher.CISApiProtocol {
    public static final String PROTOCOL = "com.gallaria.cisframework.native";

    public static String CIS_BUILD_UUID = "";

    /**
     * A field of the app's BuildConfig class, or null when there is no such class or field.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            // Looks the class up by the runtime package name, and get(null) reads only a public
            // static field; any failure, from a missing class to an instance field, yields null.
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            return clazz.getField(fieldName).get(null);
        } catch (Exception ex) {
            CISApplication.LogD(CISApplication.LOG_TAG, "no build config value " + fieldName);
            return null;
        }
    }

    public static boolean SharedPrefGetBool(String key) {
        return CISApplication.getSharedPrefernce().getBoolean(key, false);
    }

    public static boolean IsPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            CISApplication.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public void Receive_ShowToast(final String title, final String msg) {
        // Posted to the main looper because the dispatcher may call in on another thread; a null
        // title or msg shows as "null".
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CISApplication.getApplication(), title + "\n" + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void Send_ActivityOnConfigurationChange(HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ActivityOnConfigurationChange");
        // extra is left out entirely when null.
        if (extra != null)
            msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "RequestPermissionsResult");
        msg.putProperty("requestCode", requestCode);
        // Arrays go out as JSON arrays, each grant result at the same index as its permission.
        msg.putProperty("permissions", permissions);
        msg.putProperty("grantResults", grantResults);
        CISApiDispatcher.SendMessage(msg);
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
        // Any method other than ShowToast is ignored.
        switch (method) {
            case "ShowToast":
                Receive_ShowToast(msg.getPropertyString("title"), msg.getPropertyString("msg"));
                break;
        }
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        // No calls are answered, so OnNativeMessageCall returns null for this protocol.
        return null;
    }
}
