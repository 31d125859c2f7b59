/*
 * Forwards analytics messages from the CIS dispatcher to Firebase Analytics. It acts on a few of
 * the handlers that CISFirebaseProtocol routes to and leaves the rest empty. onCreate registers
 * this object under the GA category. onActivityCreated then gets the Firebase instance for the
 * activity, though LogEvent fetches one for the application if an event arrives first. Unit-test
 * actions are set up in SDKInit and onActivityCreated, and are triggered after the first logged
 * event or the instance lookup, with an APIError on failure.
 */
package com.gallaria.firebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CISFirebase extends CISFirebaseProtocol implements ICIScustomSDK
{
	private static final String TAG = "CISFirebase";
	/**
	 * Null until onActivityCreated or the first LogEvent runs; StartSession does nothing while it
	 * is null.
	 */
	private FirebaseAnalytics m_firebase;
	
	private boolean m_inited = false;
	
	private static final String CATEGORY_ANALYTICS = "analytics";

	private boolean m_unitTestLogEvt = false;
	private Defines.CISNativeUnitTestStatus m_unitTestInitStatus = Defines.CISNativeUnitTestStatus.Pending;

	@Override 
	void Receive_SDKInit(HashMap data)
	{
		// Repeat SDKInit messages return here, so the LogEvent unit-test action is set up only
		// once; the data map is not read.
		if (m_inited)
			return;
	
		m_inited = true;

		CISUnitTest.InitAndAwakeAction("LogEvent", PROTOCOL, CATEGORY_ANALYTICS);
	}

	@Override
	void Receive_RegisterAccount(String userId)
	{
		
	}

	@Override 
	void Receive_StartSession(String userId)
	{
		if (m_firebase == null)
			return;

		CISApplication.LogD(TAG, "Firebase StartSession:" + userId);
		m_firebase.setUserId(userId);
	}

	@Override
	void Receive_EndSession(String userId)
	{

	}

	@Override
	void Receive_LogEvent(String eventName, HashMap data)
	{
		CISApplication.LogD(TAG, "Firebase logEvent:" + eventName);
		try
		{
			// Every value is stored as a string via toString, e.g. {"level": 3} becomes level="3";
			// a null key or value is skipped. A null data map throws on entrySet and lands in the
			// catch.
			Bundle params = new Bundle();
			Set<HashMap.Entry<String, Object>> s = data.entrySet();
			for (Map.Entry<String, Object> e : s)
			{
				String k = e.getKey();
				Object o = e.getValue();
				if (k == null || o == null)
				{
					continue;
				}
				params.putString(e.getKey(), o.toString());
			}

			// An event sent before onActivityCreated takes the instance for the application.
			if (m_firebase == null)
				m_firebase = FirebaseAnalytics.getInstance(CISApplication.getApplication());
			m_firebase.logEvent(eventName, params);

			// Only the first successful event reports to the unit-test action; later events skip
			// it.
			if(!m_unitTestLogEvt){
				m_unitTestLogEvt = true;
				CISUnitTest.TriggerAction("LogEvent", PROTOCOL, CATEGORY_ANALYTICS);
			}
		}
		catch(Exception e)
		{
			CISApplication.LogE(TAG, e);
			// Failures are reported each time, not guarded by the flag, with the message and
			// exception text joined by a newline.
			CISUnitTest.TriggerAction(
					"LogEvent",
					PROTOCOL, CATEGORY_ANALYTICS,
					APIError.create(Defines.APICommonError.Unknown.getValue(), e.getMessage() + "\n" + e.toString(),
							Defines.APICommonError.Unknown.getValue()));
		}
	}

	@Override
	void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data)
	{
		
	}

	@Override
	void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data)
	{
		
	}

	@Override
	void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent specialEvent, HashMap data)
	{
		
	}

	@Override
	void Receive_LogUserData(String userId, String gender, int age, String version)
	{
		
	}

	@Override
	void Receive_RegistSuperProperty(HashMap data)
	{
		
	}

	@Override
	void Receive_UnregisterSuperProperty(String[] keys)
	{
		
	}

	////////////////////////////////////// MultiPlatform /////////////////////////////////////
	@Override
	public void onCreate(Application app) {
		CISApplication.LogD(TAG, "Firebase register receiver");
		// Registers this object with the dispatcher for PROTOCOL in the GA category, so analytics
		// messages can reach processMessage.
		CISApiDispatcher.RegistReceiver(CISFirebase.PROTOCOL, this, new Defines.ProtocolCategory[] {Defines.ProtocolCategory.GA});
	}

	@Override
	public void onActivityCreated(Activity activity) {
		CISApplication.LogD(TAG, "Firebase Init");
		CISUnitTest.InitAndAwakeAction("FirebaseInit", PROTOCOL, CATEGORY_ANALYTICS);

		try
		{
			// Runs on every activity creation and replaces any instance that LogEvent took for the
			// application.
			m_firebase = FirebaseAnalytics.getInstance(activity);
			CISUnitTest.TriggerAction("FirebaseInit", PROTOCOL, CATEGORY_ANALYTICS);
		}
		catch(Exception e)
		{
			CISApplication.LogE(TAG, e);
			CISUnitTest.TriggerAction(
					"FirebaseInit",
					PROTOCOL, CATEGORY_ANALYTICS,
					APIError.create(Defines.APICommonError.Unknown.getValue(), e.getMessage() + "\n" + e.toString(),
							Defines.APICommonError.Unknown.getValue()));
		}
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
	CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
		// The category is ignored, so every category gets the same id.
		return Ret_GetSDKIdRet("FirebaseGASDKInfo");
	}

}
