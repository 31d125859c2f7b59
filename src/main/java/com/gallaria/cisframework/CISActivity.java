/*
 * Unity player activity that passes its lifecycle and result callbacks on to CISApplication hooks.
 * It also hands the data URI of the launching intent and of each new intent to
 * CISApplication.HandleURLQuery. When the SDK debug flag is on at creation, it registers an echo
 * receiver on "cis.test". Permission results go to CISApplication.nativeImpl first, when set, and
 * then to the application hook.
 */
package com.gallaria.cisframework;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CISActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // Static, so it is shared by all instances, and each SetNativeProxy call replaces it.
    static CISNativeInterface s_nativeInterface;
    public static void SetNativeProxy(CISNativeInterface nativeInterface) {
        s_nativeInterface = nativeInterface;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CISApplication.LogD(CISApplication.LOG_TAG, "cis activity");
        // getDataString is null when the intent carries no data URI; that null is passed on as is.
        CISApplication.HandleURLQuery(getIntent().getDataString());
        if(CISApplication.getSDKDbg()) {
            CISApiDispatcher.RegistReceiver("cis.test", new TestProtocol());
        }
    }
    // Echo receiver used only in debug builds. processMessage replies with "messagenative"
    // carrying a string and an int, and passes the request's MessageId so the reply can be matched
    // to it. processMessageCall answers "call" with "callresp" and any other name with null.
    private static class TestProtocol implements CISApiDispatcher.CISApiProtocol {
        @Override
        public void processMessage(String name, CISApiDispatcher.CISApiMessage msg) {
            CISApplication.LogD("CIS", "APIProtocol Test message: " + name);
            Map<String, Object> params = new HashMap<>();
            params.put("str", "android java");
            params.put("int", 11);

            CISApiDispatcher.SendMessage(
                    "cis.test",
                    "messagenative",
                    params,
                    msg.MessageId
            );
        }

        @Override
        public CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage msg) {
            if (name.equals("call")) {
                return CISApiDispatcher.CISApiMessage.create("cis.test", "callresp", null, null);
            }
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CISApplication.LogD("[CIS]", "onActivityResult");
        // super runs first, then the application hook sees the same result.
        super.onActivityResult(requestCode, resultCode, data);
        CISApplication.onMainActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CISApplication.LogD("[CIS]", "onConfigurationChanged");
        // The native side hears about the change before super and the application hook run; when
        // nativeImpl is not set, this notice is skipped.
        if(CISApplication.nativeImpl != null)
            CISApplication.nativeImpl.Send_ActivityOnConfigurationChange(null);
        super.onConfigurationChanged(newConfig);
        CISApplication.onMainActivityConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onRestart() {
        CISApplication.LogD("[CIS]", "onRestart");
        super.onRestart();
        CISApplication.onMainActivityRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
        CISApplication.LogD("[CIS]", "on new Intent");
        super.onNewIntent(intent);
        CISApplication.HandleURLQuery(intent.getDataString());
        CISApplication.onMainActivityNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        CISApplication.LogD("[CIS]", "on new onBackPressed");
        super.onBackPressed();
        CISApplication.onMainActivityBackPressed(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Copied into a local so the null check and the call use the same reference even if the
        // field changes in between.
        CISNative nativeImpl = CISApplication.nativeImpl;
        if(nativeImpl != null)
            nativeImpl.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
        CISApplication.onMainActivityRequestPermissionsResult
                (this, requestCode, permissions, grantResults);
    }

    // Reads the per-device ANDROID_ID from secure settings through this activity's content
    // resolver.
    public String getAndroidID() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
