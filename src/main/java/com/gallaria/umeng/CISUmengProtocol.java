/*
 * Abstract base that decodes dispatcher messages for the Umeng protocol into typed Receive_ calls.
 * processMessage handles one-way messages by reading each named property and calling the matching
 * abstract method; unknown names are ignored. processMessageCall handles calls that return a reply
 * and here knows only GetSDKId, so subclasses call it first and add their own names. Exceptions
 * from reading properties or from a handler are logged under the message's protocol and swallowed.
 */
package com.gallaria.umeng;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.Defines.AnalyticsSpecialEvent;
import com.gallaria.cisframework.Defines.ProtocolCategory;

import java.util.HashMap;

abstract class CISUmengProtocol implements CISApiProtocol{
	/**
	 * Key under which the subclass registers with the dispatcher, and the protocol stamped on
	 * every reply built here.
	 */
	public static String PROTOCOL = "com.gallaria.umeng";
	public final static String PROTOCOL_ANALYTICS = "com.gallaria.analytics";
	
	/**
	 * Debug log with the fixed tag "CISUmeng", used by subclasses for short status lines.
	 */
	public void Log(String msg){
		Log.d("CISUmeng", msg);
	}
	
	@Override
	public void processMessage(String msgName, CISApiMessage msg) {
		
		try {
			
			// A null msgName throws inside the try and is logged like any other failure.
			switch (msgName)
			{
				case "SDKInit":
					// The data map is read but CISUmeng ignores it; init takes its settings from
					// config instead.
					Receive_SDKInit(msg.getProperty("data",HashMap.class));
					break;
				case "LogEvent":
					Receive_LogEvent(msg.getPropertyString("name"),
							msg.getProperty("data",HashMap.class));
					break;
				case "LogTransection":
					Receive_LogTransection(msg.getPropertyString("item"),
							msg.getPropertyString("transId"),
							msg.getPropertyString("sku"),
							msg.getPropertyDouble("price"),
							msg.getPropertyString("currencyCode"),
							msg.getProperty("data",HashMap.class));
					break;
				case "LogException":
					Receive_LogException(msg.getPropertyString("desc"),
							msg.getPropertyBool("isFatal"),
							msg.getPropertyString("exceptType"),
							msg.getPropertyString("stackTrace"),
							msg.getProperty("data",HashMap.class));
					break;
				case "LogSpecialEvent":
					// The wire value is an int; fromInteger turns it into the enum before the
					// handler sees it.
					Receive_LogSpecialEvent(AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),
							msg.getProperty("data",HashMap.class));
					break;
				case "LogUserData":
					Receive_LogUserData(msg.getPropertyString("userId"), 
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
					// Keys arrive as a String array, unlike the other handlers, which take a map.
					Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
					break;
			
			}
			
		} catch (Exception e) {
			// Logging uses the message's own protocol as the tag, so msg must be non-null here.
			Log.e(msg.Protocol, "ProcessMsg - "+msgName+"\n "+ e);
			e.printStackTrace();
		}
	}
	
	abstract void Receive_SDKInit(HashMap data);
	abstract void Receive_LogEvent(String evtName, HashMap data);
	abstract void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);
	abstract void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);
	abstract void Receive_LogSpecialEvent(AnalyticsSpecialEvent evtType, HashMap data);
	abstract void Receive_LogUserData(String uid, String gender, int age, String version);
	abstract void Receive_RegisterAccount(String uid);
	abstract void Receive_StartSession(String uid);
	abstract void Receive_EndSession(String uid);
	abstract void Receive_RegistSuperProperty(HashMap data);
	abstract void Receive_UnregisterSuperProperty(String[] keys);
	
	abstract CISApiMessage Receive_GetSDKId(ProtocolCategory category);
	
	@Override
	public CISApiMessage processMessageCall(String msgName, CISApiMessage msg) {
		try {
			
			switch (msgName)
			{
			case "GetSDKId":
				// The category arrives as an int and is converted with fromInteger before
				// dispatch.
				return Receive_GetSDKId(ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
			}
			
		} catch (Exception e) {
			Log.e(msg.Protocol, "ProcessMsg - "+msgName+"\n "+ e);
			e.printStackTrace();
			// Failure and an unknown name both give null, so a caller cannot tell them apart.
			return null;
		}
		return null;
	}
	
	public CISApiMessage Ret_GetSDKIdRet(String id)
	{
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
		// With a null id the reply is still sent but carries no "id" property.
		if(id!=null)
			msg.putProperty("id", id);
		return msg;
	}
}
