/*
 * Activity that the WeChat SDK opens with replies to login (auth) and message-share requests; it
 * relays each reply to the Unity object "WeChatSDKMgr" and then closes. onCreate and onNewIntent
 * both pass the intent to the API, which calls onReq or onResp, and both of those finish the
 * activity. An auth reply is dropped unless its state equals CISWechatSDK.AUTH_STATE. Auth success
 * sends the auth code, and each auth failure sends the numeric error code. Share replies send the
 * reply's transaction string as a callback id, so Unity can match each result to its request.
 */
package com.dorrivo.themonsterchef.googleplay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gallaria.wechat.CISWechatSDK;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("CISWechat", "wxentry activity on oncreate");

        api = WXAPIFactory.createWXAPI(this, CISWechatSDK.APP_ID, false);
        Intent intent = getIntent();
        Log.d("CISWechat", "intent:" + intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("CISWechat", "on newintent");
        super.onNewIntent(intent);
        // The activity can be reused while it is alive, so the newest intent is stored for
        // getIntent and then parsed for the next callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
        Log.d("CISWechat", "onreq");
        switch (baseReq.getType())
        {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                break;
            default:
                break;
        }

        // Requests coming from WeChat are not acted on; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        Log.d("CISWechat", "onresp baseresp.getType = " + resp.getType());
        Log.d("CISWechat", "onresp result code:" + resp.errCode);

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
        {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // The code is sent only on ERR_OK; every failure sends errCode instead.
            final String code = authResp.code;
            Log.d("CISWechat", "ERRcode:" + resp.errCode + " ERRstr:" + resp.errStr);

            // A reply without the state of the request sent is not WeChat's answer to it.
            if (authResp.state == null || !authResp.state.equals(CISWechatSDK.AUTH_STATE))
            {
                Log.d("CISWechat", "auth resp state mismatch");
                finish();
                return;
            }

            // Every non-OK case sends onAuthFail with the numeric errCode, for example "-2" for
            // ERR_USER_CANCEL. The separate cases differ only in their log text.
            switch (resp.errCode)
            {
                case BaseResp.ErrCode.ERR_OK:
                    Log.d("CISWechat", "auth resp success");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onAuthSuccess", code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.d("CISWechat", "auth resp cancel");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onAuthFail", Integer.toString(resp.errCode));
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Log.d("CISWechat", "auth resp denied");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onAuthFail", Integer.toString(resp.errCode));
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    Log.d("CISWechat", "auth resp unsupport");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onAuthFail", Integer.toString(resp.errCode));
                    break;
                default:
                    Log.d("CISWechat", "auth resp failed other");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onAuthFail", Integer.toString(resp.errCode));
                    break;
            }
        }
        else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
        {
            SendMessageToWX.Resp msgResp = (SendMessageToWX.Resp) resp;
            // The reply's transaction string is passed unchanged as the argument for every share
            // outcome.
            final String callbackId = resp.transaction;
            Log.d("CISWechat SendMsg", "ERRcode:" + resp.errCode + " ERRstr:" + resp.errStr);

            // Only OK and user cancel have their own messages; every other code is reported as
            // onShareFailed.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Log.d("CISWechat", "share msg success");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onShareSuccess", callbackId);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.d("CISWechat", "share msg user cancel");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onShareCancel", callbackId);
                    break;
                default:
                    Log.d("CISWechat", "share msg failed");
                    UnityPlayer.UnitySendMessage("WeChatSDKMgr", "onShareFailed", callbackId);
                    break;
            }
        }

        // Reached for every reply type, including types that neither branch handles, so the
        // activity never stays open after a reply.
        finish();
    }
}
