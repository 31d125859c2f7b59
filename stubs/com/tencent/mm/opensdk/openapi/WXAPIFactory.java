package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for WeChat's open SDK (sign-in, share and pay go through the WeChat app, which is not
 * rebuilt here). Requests go to the WeChat app (package com.tencent.mm) as an intent with action
 * ACTION_REQUEST carrying the request's type ("wx_command_type") and fields; without that app they
 * are refused. WeChat answers by starting the app's entry activity with an intent carrying
 * wx_command_type, wx_errcode, wx_errstr, wx_transaction (and wx_auth_code, wx_auth_state), which
 * handleIntent turns into onResp; one without wx_errcode is a request from WeChat (onReq).
 */
public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.opensdk.action.REQUEST";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ex) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled())
                return false;
            Bundle fields = new Bundle();
            req.toBundle(fields);
            context.startActivity(new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE)
                    .putExtras(fields)
                    .putExtra("wx_app_id", appId)
                    .putExtra("wx_caller_package", context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey("wx_command_type"))
                return false;
            final int type = extras.getInt("wx_command_type");
            if (!extras.containsKey("wx_errcode")) {
                BaseReq req = new BaseReq() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                req.transaction = extras.getString("wx_transaction");
                handler.onReq(req);
                return true;
            }
            BaseResp resp;
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                resp = new SendAuth.Resp();
            } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                resp = new SendMessageToWX.Resp();
            } else {
                resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
