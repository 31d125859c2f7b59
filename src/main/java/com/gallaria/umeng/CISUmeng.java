/*
 * Bridges the framework's analytics messages into the Umeng SDK. onCreate registers this object
 * with the dispatcher under PROTOCOL and pre-initializes Umeng, but runs the full SDKInit only
 * when privacy consent is already granted; otherwise a later SDKInit message does it. Messages
 * enter through the base class, which calls the Receive_ overrides, while processMessageCall adds
 * GetDeviceInfo. The shared m_inited flag makes init run once and gates activity pause and resume
 * forwarding. Unit-test actions report the first success of each logging kind and every failure.
 */
package com.gallaria.umeng;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines.APICommonError;
import com.gallaria.cisframework.Defines.AnalyticsSpecialEvent;
import com.gallaria.cisframework.Defines.CISNativeUnitTestStatus;
import com.gallaria.cisframework.Defines.ProtocolCategory;
import com.gallaria.cisframework.ICIScustomSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.umcrash.UMCrash;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CISUmeng extends CISUmengProtocol implements ICIScustomSDK{
	private static final String TAG = "CISUmeng";
	private Application m_app;
	private boolean m_inited = false;
	private CISNativeUnitTestStatus m_initStatus = CISNativeUnitTestStatus.Pending;
	
	/**
	 * Set after the first LogEvent that succeeds, so the success action is reported once; failures
	 * are reported on every failing call.
	 */
	private boolean m_unitTestLogEvt = false;
	private boolean m_unitTestLogErr = false;

	@Override
	public CISApiMessage processMessageCall(String msgName, CISApiMessage msg) {
		// The base handles GetSDKId, but Receive_GetSDKId here returns null, so that name falls
		// through to the switch and also ends as null.
		CISApiMessage ret = super.processMessageCall(msgName, msg);
		if(ret!=null)
			return ret;
		try {
			
			switch (msgName)
			{
			case "GetDeviceInfo":
				return Receive_GetDeviceInfo();
			}
			
		} catch (Exception e) {
			// Any exception is logged and the caller gets null, the same as for an unknown name.
			Log.e(msg.Protocol, "ProcessMsg - "+msgName+"\n "+ e);
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	void Receive_SDKInit(HashMap data) {
		Log("SDKInit");
		SDKInit();
	}

	@Override
	void Receive_LogEvent(String evtName, HashMap dict) {
		try {
			UMGameAgent.onEvent(m_app, evtName, dict);
			if(!m_unitTestLogEvt)
			{
				m_unitTestLogEvt = true;
				CISUnitTest.TriggerAction("LogEvent", PROTOCOL, "analytics");
			}
				
		}catch( Exception e)
		{
			Log.e(PROTOCOL, "Receive_LogEvent: " + e);
			APIError err = APIError.create(APICommonError.Unknown.getValue(), e.toString(), APICommonError.Unknown.getValue());
			CISUnitTest.TriggerAction("LogEvent", PROTOCOL, "analytics",err);
		}
	}
	

	@Override
	void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap dict) {
		// Reports the sku as a single item bought for the given price, with payment source 20
		UMGameAgent.pay(price, sku, 1, price, 20);
	}
	
	@Override
	void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap info) {
		try {
			UMCrash.generateCustomLog(stackTrace, desc);
			
			// Same once-only reporting as LogEvent, driven by its own flag so the two kinds are
			// tracked separately.
			if(!m_unitTestLogErr)
			{
				m_unitTestLogErr = true;
				CISUnitTest.TriggerAction("LogException", PROTOCOL, "analytics");
			}
		
		}catch( Exception e)
		{
			APIError err = APIError.create(APICommonError.Unknown.getValue(), e.toString(), APICommonError.Unknown.getValue());
			CISUnitTest.TriggerAction("LogException", PROTOCOL, "analytics",err);
		}
	}

	@Override
	void Receive_LogSpecialEvent(AnalyticsSpecialEvent evtType, HashMap data) {
	}

	@Override
	void Receive_LogUserData(String userId, String gender, int age, String version) {
	}

	@Override
	void Receive_RegisterAccount(String userId) {
	}

	@Override
	void Receive_RegistSuperProperty(HashMap data) {
	}

	@Override
	void Receive_UnregisterSuperProperty(String[] keys) {
	}

	@Override
	void Receive_EndSession(String userId) {
		
	}

	@Override
	void Receive_StartSession(final String userId) {
		// Signs the user in and opens a page named after the userId; the page is closed by the
		// timer below.
		CISApplication.Log(TAG, "start session:"+userId);
		UMGameAgent.onProfileSignIn(userId);
		MobclickAgent.onPageStart(userId);
		// Close the page shortly after opening it
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run() {
				CISApplication.Log(TAG, "onPageEnd "+ userId);
				MobclickAgent.onPageEnd(userId);
				timer.cancel();
			}
		};
		// onPageEnd runs 500 ms later on the Timer's own thread, not the caller's; the thread then
		// ends.
		timer.schedule(task, 500);
	}
	
	private CISApiMessage Receive_GetDeviceInfo()
	{
		// Builds the reply JSON by formatting, e.g. {"device_id":"<id>","mac":"<mac>"}, with the
		// two values inserted as returned.
		String deviceInfo = String.format("{\"device_id\":\"%s\",\"mac\":\"%s\"}", DeviceConfig.getDeviceIdForGeneral(m_app), DeviceConfig.getMac(m_app));
		// The reply is addressed with this protocol and the name "ret", matching Ret_GetSDKIdRet.
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
		msg.putProperty("device_info_json", deviceInfo);
		return msg;
	}
	
	@Override
	CISApiMessage Receive_GetSDKId(ProtocolCategory category) {
		return null;
	}
	
	@Override
	public void onCreate(Application app) {
		// Stored first because SDKInit, GetDeviceInfo and LogEvent all read this application.
		m_app = app;
		// Registered before any init so an SDKInit message sent after consent can still reach this
		// object.
		CISApiDispatcher.RegistReceiver(PROTOCOL,this);
		
		String appkey = CISApplication.GetConfigData(this.getClass().getName(), "appid_Android");
		String channelId = CISApplication.GetConfigData(this.getClass().getName(), "channelid");
			
		UMCrash.enableNativeLog(false);
		// Pre-init runs whether or not consent is granted; the full init waits for consent.
		UMConfigure.preInit(app, appkey, channelId);
		// Without consent, init waits for an SDKInit message routed to Receive_SDKInit.
		if(CISApplication.getPrivacyGranted()){
			SDKInit();	
			CISApplication.LogD("CISUmeng", "Init OnCreate");
		}
	}
	
	private void SDKInit(){
		
		// Both onCreate and the SDKInit message call this, so a second call returns here.
		if(m_inited)
			return;
		// Set before the try, so even a failing init is never retried and lifecycle forwarding
		// still turns on.
		m_inited = true;
		// Opens the unit-test action that the success or error trigger below completes.
		CISUnitTest.InitAndAwakeAction("UMengInit",PROTOCOL, "analytics");
		try {
			
			String appkey = CISApplication.GetConfigData(this.getClass().getName(), "appid_Android");
			String channelId = CISApplication.GetConfigData(this.getClass().getName(), "channelid");
			// The push secret comes from the push module's config entry, not this class's, and is
			// passed to init.
			String pushSecret = CISApplication.GetConfigData("com.gallaria.umeng.push.CISUMengPush", "Secret");
			
			CISApplication.LogD(TAG, " appkey:"+appkey+" channel:"+channelId);
			
			UMConfigure.setLogEnabled(CISApplication.getLogVerb());
			UMConfigure.init(m_app, appkey, channelId, UMConfigure.DEVICE_TYPE_PHONE, pushSecret);
			
			UMGameAgent.init(m_app);
			
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

			CISUnitTest.TriggerAction("UMengInit", PROTOCOL, "analytics");
		} catch (Exception e)
		{
			Log.e(TAG, "onCreate: " + e);
			APIError err = APIError.create(APICommonError.Unknown.getValue(), e.toString(), APICommonError.Unknown.getValue());
			CISUnitTest.TriggerAction("UMengInit", PROTOCOL, "analytics",err);	
		}
		// Runs after both success and failure of the init above.
		PrintUmengDeviceId();
	}
	
	private void PrintUmengDeviceId() {
		Log("TestDeviceId:" + DeviceConfig.getDeviceIdForGeneral(m_app) + " deviceMac:"
				+ DeviceConfig.getMac(m_app));
	}
	
	@Override
	public void onActivityCreated(Activity activity) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Before init, resume and pause events are dropped rather than queued.
		if(m_inited)
			UMGameAgent.onResume(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if(m_inited)
			UMGameAgent.onPause(activity);
	}
}
