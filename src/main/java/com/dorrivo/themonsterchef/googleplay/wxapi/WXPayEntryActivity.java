/*
 * Activity that receives WeChat payment replies, relays them to "WeChatSDKMgr" as BuyItemSuccess,
 * BuyItemCancel or BuyItemFailed with an empty argument, and then closes. Intents from onCreate
 * and onNewIntent are both passed to the API, which calls onResp.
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("CISWechat", "wxpayentry activity on oncreate");

        api = WXAPIFactory.createWXAPI(this, CISWechatSDK.APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stores the newest intent before parsing it, because the activity can be reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    @Override
    public void onResp(BaseResp resp)
    {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            Log.d("CISWechat", "onPayFinish,errCode=" + resp.errCode + ","+ resp.errStr);

            if (resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                UnityPlayer.UnitySendMessage("WeChatSDKMgr", "BuyItemSuccess", "");
            }
            else if(resp.errCode == BaseResp.ErrCode.ERR_COMM)
            {
                UnityPlayer.UnitySendMessage("WeChatSDKMgr", "BuyItemFailed", "");
            }
            else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
            {
                UnityPlayer.UnitySendMessage("WeChatSDKMgr", "BuyItemCancel", "");
            }
            else
            {
                UnityPlayer.UnitySendMessage("WeChatSDKMgr", "BuyItemFailed", "");
            }
        }

        // Runs for every reply type, not only for payment replies.
        finish();
    }
}
