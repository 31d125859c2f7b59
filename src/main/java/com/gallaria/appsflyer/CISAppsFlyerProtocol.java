/*
 * Turns named CISApiDispatcher messages into typed calls on abstract handlers. processMessage
 * takes one-way messages and processMessageCall takes the single request that returns a reply,
 * "GetSDKId". Each case reads named properties from the message and passes them to its Receive_
 * method. Both entry points are final, so subclasses supply only the handlers. Unknown names are
 * ignored, and any Exception raised while reading properties or inside a handler is caught and
 * logged, so it does not propagate to the dispatcher.
 */
package com.gallaria.appsflyer;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISAppsFlyerProtocol implements CISApiDispatcher.CISApiProtocol {
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";
    /**
     * The subclass registers under this name, and Ret_GetSDKIdRet stamps replies with it; it is
     * static but not final.
     */
    public static String PROTOCOL = "com.gallaria.appsflyer";
    @Override
    public final void processMessage(String name, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (name) {
                case "SDKInit":
                    // The integer "category" property is converted to the enum before the handler
                    // sees it.
                    Receive_SDKInit(msg.getProperty("data", HashMap.class), Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "LogEvent":
                    Receive_LogEvent(msg.getPropertyString("name"), msg.getProperty("data", HashMap.class));
                    break;
                // The case label must match the sender's message name exactly, including the
                // spelling "Transection".
                case "LogTransection":
                    Receive_LogTransection(msg.getPropertyString("item"), msg.getPropertyString("transId"),  msg.getPropertyString("sku"), msg.getPropertyDouble("price"), msg.getPropertyString("currencyCode"), msg.getProperty("data", HashMap.class));
                    break;
                case "LogException":
                    Receive_LogException(msg.getPropertyString("desc"), msg.getPropertyBool("isFatal"), msg.getPropertyString("exceptType"), msg.getPropertyString("stackTrace"), msg.getProperty("data", HashMap.class));
                    break;
                case "LogSpecialEvent":
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")), msg.getProperty("data", HashMap.class));
                    break;
                case "LogUserData":
                    Receive_LogUserData(msg.getPropertyString("userId"), msg.getPropertyString("gender"), msg.getPropertyInt("age"), msg.getPropertyString("version"));
                    break;
                case "RegisterAccount":
                    Receive_RegisterAccount(msg.getPropertyString("userId"));
                    break;
                case "StartSession":
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                case "EndSession":
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                case "RegistSuperProperty":
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                case "UnregisterSuperProperty":
                    Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            // Logs under the failing message's own protocol tag, then the stack trace; the message
            // is dropped.
            Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e);
            e.printStackTrace();
        }
    }

    /**
     * Writes a debug line under the fixed tag "CISAppsFlyer".
     */
    public void Log(String msg) {
        Log.d("CISAppsFlyer", msg);
    }

    @Override
    public final CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (name) {
                case "GetSDKId":
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                default:
                    break;
            }
        }catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e);
            e.printStackTrace();
        }
        // Unknown names and caught exceptions both return null, the same result as a handler
        // returning null.
        return null;
    }



    /**
     * Builds a reply named "ret" under PROTOCOL; a null id leaves the "id" property out rather
     * than storing null.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(id != null)
            msg.putProperty("id", id);
        return msg;
    }

    /**
     * One package-private hook per message case above; a subclass implements each one, even if
     * only as a no-op.
     */
    abstract void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
    abstract void Receive_LogEvent(String eventName, HashMap data);
    abstract void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);
    abstract void Receive_RegistSuperProperty(HashMap data);
    abstract void Receive_UnregisterSuperProperty(String[] keys);

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    abstract void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);
    abstract void Receive_LogUserData(String userId, String gender, int age, String version);
    abstract void Receive_RegisterAccount(String userId);
    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent specialEvent, HashMap data);
    abstract void Receive_StartSession(String userId);
    abstract void Receive_EndSession(String userId);
}
