/*
 * Decodes dispatcher messages for the Firebase protocol and routes each one to an abstract
 * Receive_ handler that a subclass implements. processMessage handles one-way messages by name,
 * reading the named properties and turning integer codes into enums. processMessageCall handles
 * GetSDKId, the one call that returns a reply. Both methods are final, so a subclass changes
 * behaviour only through the handlers; Ret_GetSDKIdRet builds that reply.
 */
package com.gallaria.firebase;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISFirebaseProtocol implements CISApiDispatcher.CISApiProtocol
{
	public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";	// Receiver from a common protocol: com.gallaria.analytics
	/**
	 * Used both for registration in CISFirebase and as the sender protocol of replies built by
	 * Ret_GetSDKIdRet.
	 */
	public static String PROTOCOL = "com.gallaria.firebase";

	public void Log(String msg)
	{
		// Logs at debug level under the fixed tag CISFirebase, whatever the subclass.
		android.util.Log.d("CISFirebase", msg);
	}

	@Override
	public final void processMessage(String name, CISApiDispatcher.CISApiMessage msg) {
		try {
			// A name with no case is ignored without logging. Any exception from reading
			// properties or from a handler is caught below, logged under the message's protocol
			// and not rethrown, so the caller sees no error.
			switch (name) {
				case "SDKInit":
					Receive_SDKInit(msg.getProperty("data", HashMap.class));
					break;
				case "LogEvent":
					Receive_LogEvent(msg.getPropertyString("name"), msg.getProperty("data", HashMap.class));
					break;
				case "LogTransection":
					Receive_LogTransection(
							msg.getPropertyString("item"),
							msg.getPropertyString("transId"),
							msg.getPropertyString("sku"),
							msg.getPropertyDouble("price"),
							msg.getPropertyString("currencyCode"),
							msg.getProperty("data", HashMap.class));
					break;
				case "LogException":
					Receive_LogException(
							msg.getPropertyString("desc"),
							msg.getPropertyBool("isFatal"),
							msg.getPropertyString("exceptType"),
							msg.getPropertyString("stackTrace"),
							msg.getProperty("data", HashMap.class));
					break;
				case "LogSpecialEvent":
					Receive_LogSpecialEvent(
							Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),
							msg.getProperty("data", HashMap.class));
					break;
				case "LogUserData":
					Receive_LogUserData(
							msg.getPropertyString("userId"),
							msg.getPropertyString("gender"),
							msg.getPropertyInt("age"),
							msg.getPropertyString("version"));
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
			}
		} catch (Exception e) {
			android.util.Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public final CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage msg) {
		try {
			// Any other name, and any exception, yields null instead of a reply.
			switch (name) {
				case "GetSDKId":
					return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
			}
		} catch (Exception e) {
			android.util.Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e.toString());
			e.printStackTrace();
			return null;
		}
		return null;
	}

	abstract void Receive_SDKInit(HashMap data);

	abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

	abstract void Receive_RegisterAccount(String userId);
	
	abstract void Receive_StartSession(String userId);

	abstract void Receive_EndSession(String userId);

	abstract void Receive_LogEvent(String eventName, HashMap data);

	abstract void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);

	abstract void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);

	abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent specialEvent, HashMap data);

	abstract void Receive_LogUserData(String userId, String gender, int age, String version);

	abstract void Receive_RegistSuperProperty(HashMap prop);

	abstract void Receive_UnregisterSuperProperty(String[] keys);

	////////////////////////////////// Return Protocols //////////////////////////////////////////////////////////////////

	// com.gallaria.firebase->Ret_GetSDKIdRet {id:sdkId}
	public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
		 CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
		 // A null id gives a ret message with no id property rather than one holding null.
		 if (id != null) msg.putProperty("id", id);
		 return msg;
	 }
}
