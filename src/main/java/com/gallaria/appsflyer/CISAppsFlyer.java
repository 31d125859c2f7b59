/*
 * Bridges framework messages to the AppsFlyer SDK. onCreate keeps the application and registers
 * this object with CISApiDispatcher under PROTOCOL, so the inherited processMessage routes
 * incoming messages to the Receive_ methods below. onCreate has to come first, because every
 * handler that calls AppsFlyerLib takes its context from m_app. Only SDK init, purchases, account
 * registration and session start reach AppsFlyer; the other messages and all activity callbacks do
 * nothing.
 */
package com.gallaria.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess","unused"})
public class CISAppsFlyer extends CISAppsFlyerProtocol implements ICIScustomSDK {
    private static final String TAG = "CISAppsFlyer";
    private Context m_app;
    // Guards SDK init so it runs at most once per instance. It is set before init, so if init
    // throws, later SDKInit messages still return early and init is not retried.
    private boolean m_inited = false;
    @Override
    public void onCreate(Application app) {
        m_app = app;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        if(m_inited) {
            return;
        }
        m_inited = true;
        // The dev key is looked up in config by this class's fully qualified name plus "AppKey"; a
        // missing entry gives null, which is passed to init unchanged.
        String appsFlyerDevKey = CISApplication.GetConfigData(getClass().getName(), "AppKey");
        // Logs only whether the key is present, so the key itself never appears in the debug log.
        CISApplication.LogD(TAG, "Appkey: " + (appsFlyerDevKey != null ? "<set>" : "null"));
        // The listener only writes the conversion and attribution results, or their error text, to
        // the debug log; nothing is stored or sent on.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener(){
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    CISApplication.LogD(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                CISApplication.LogD(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    CISApplication.LogD(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                CISApplication.LogD(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // Order matters here: init takes the key and listener, start then begins tracking, and
        // debug logging follows the framework's SDK debug flag.
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, m_app.getApplicationContext());
        AppsFlyerLib.getInstance().start(m_app.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(CISApplication.getSDKDbg());
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    void Receive_LogEvent(String eventName, HashMap data) {

    }

    @Override
    void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data) {

    }

    @Override
    void Receive_RegistSuperProperty(HashMap data) {

    }

    @Override
    void Receive_UnregisterSuperProperty(String[] keys) {

    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Returning null makes a "GetSDKId" call through processMessageCall answer the caller with
        // null.
        return null;
    }

    @Override
    void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data) {
        CISApplication.LogD(TAG, "LogTransaction TransID: " + transId + " ItemName: " + item);
        // Maps price to REVENUE, item to CONTENT_TYPE and transId to CONTENT_ID; sku and data are
        // not sent. For example, item "gems", transId "t1" and price 4.99 in "USD" log a PURCHASE
        // with revenue 4.99, content type "gems" and content id "t1".
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, price);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, item);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, transId);
        eventValue.put(AFInAppEventParameterName.CURRENCY,  currencyCode);
        AppsFlyerLib.getInstance().logEvent(m_app.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
    }

    @Override
    void Receive_LogUserData(String userId, String gender, int age, String version) {

    }

    @Override
    void Receive_RegisterAccount(String userId) {
        CISApplication.LogD(TAG, "RegisterAccount UserID: " + userId);
        // The customer user ID is set before the registration event is logged, so it is already in
        // place when that empty-valued event is sent.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().logEvent(m_app.getApplicationContext(), AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent specialEvent, HashMap data) {

    }

    @Override
    void Receive_StartSession(String userId) {
        CISApplication.LogD(TAG, "StartSession UserID: " + userId);
        // LOGIN is logged with null values; userId goes only to the local debug log.
        AppsFlyerLib.getInstance().logEvent(m_app.getApplicationContext(), AFInAppEventType.LOGIN, null);
    }

    @Override
    void Receive_EndSession(String userId) {

    }
}
