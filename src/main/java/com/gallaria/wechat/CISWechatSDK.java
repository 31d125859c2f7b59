/*
 * Connects Unity to the WeChat open SDK for login, text and image sharing, payment and an install
 * check. onCreate reads the app ID from the framework config, then creates and registers the
 * shared IWXAPI. Every static Unity entry point uses that API, so onCreate must run before any of
 * them. Each request is handed to the WeChat app, and no reply is handled in this class; the one
 * exception is a failed image decode, which is reported straight to the Unity object WeChatSDKMgr.
 */
package com.gallaria.wechat;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.ICIScustomSDK;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class CISWechatSDK implements ICIScustomSDK {
	/**
	 * Read from config in onCreate, and also set as the appId of each pay request.
	 */
	public static String APP_ID;
	/** The state sent with the last auth request; WXEntryActivity takes only a reply carrying it. */
	public static String AUTH_STATE;

	/**
	 * Shared by all static request methods and set in onCreate.
	 */
	private static IWXAPI api;

	@Override
	public void onActivityCreated(Activity activity) {
	}

	@Override
	public void onCreate(Application app) {
		// The config entry is looked up under this class's full name with the key AppID; the same
		// ID creates and registers the API.
		APP_ID = CISApplication.GetConfigData("com.gallaria.wechat.CISWechatSDK", "AppID");

		Log.d("CISWechat","Init wechat sdk:" + APP_ID);

		api = WXAPIFactory.createWXAPI(app, APP_ID, true);
		api.registerApp(APP_ID);

		Log.d("CISWechat","IWXAPI:" + api);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	//for unity

	public static void sendAuthRequest()
	{
		Log.d("CISWechat","send auth request");
		final SendAuth.Req req = new SendAuth.Req();
		// Requests login with the user-info scope. Each request gets a new random state, which
		// WeChat sends back with its reply.
		req.scope = "snsapi_userinfo";
		AUTH_STATE = UUID.randomUUID().toString();
		req.state = AUTH_STATE;
		api.sendReq(req);
	}

	public static void sendShareMessageRequest(final String transaction, final String text, final int targetScene)
	{
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The same text is also used as the message description.
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		// Scene 0 sends to a chat session; any other value posts to the timeline.
		req.scene = targetScene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	public static void sendShareImageRequest(final String transaction, final String imgPath, final int targetScene)
	{
		Log.d("CISWechat","send share image request");
		// decodeFile gives null for a missing or undecodable file; that case is reported to Unity
		// with the caller's transaction id, and no request is sent.
		final Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
		if (bitmap == null) {
			UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onShareFailed", transaction);
			return;
		}
		WXImageObject imgObj = new WXImageObject(bitmap);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		final int thumbSize = 128;
		int thumbWidth = thumbSize;
		int thumbHeight = thumbSize;
		// The thumbnail fits a 128-pixel square, keeps the aspect ratio and uses integer division;
		// for example, 1024x512 gives 128x64, and 300x400 gives 96x128.
		if(width > height)
		{
			thumbHeight = Math.round( height * thumbSize / width );
		}
		else
		{
			thumbWidth = Math.round( width * thumbSize / height );
		}

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
		msg.setThumbImage(thumbBmp);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		req.scene = targetScene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	public static void sendPayRequest(
		final String partnerId,final String prepayId,final String nonceStr,
		final String timeStamp,final String sign) {

		Log.d("CISWechat","send:"+partnerId+","+prepayId+","+nonceStr+","+timeStamp+","+sign);

		// The partner id, prepay id, nonce, timestamp and sign are passed on as given; appId is
		// the configured one, and packageValue is the fixed text Sign=WXPay.
		PayReq request = new PayReq();
		request.appId = APP_ID;
		request.partnerId = partnerId;
		request.prepayId= prepayId;
		request.packageValue = "Sign=WXPay";
		request.nonceStr= nonceStr;
		request.timeStamp= timeStamp;
		request.sign = sign;
		api.sendReq(request);
	}

	/**
	 * Returns the install check as the string true or false for Unity, querying the API once for
	 * the log and once for the result.
	 */
	public static String isWXAppInstalled()
	{
		Log.d("CISWechat","wechat installed:"+api.isWXAppInstalled());
		return api.isWXAppInstalled() ? "true" : "false";
	}
}
