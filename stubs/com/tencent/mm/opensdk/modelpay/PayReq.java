package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Stand-in for WeChat's PayReq. */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        // These bundle keys are this stub's own; WeChat's PayReq writes its fields under different
        // keys.
        bundle.putString("wx_pay_app_id", appId);
        bundle.putString("wx_pay_partner_id", partnerId);
        bundle.putString("wx_pay_prepay_id", prepayId);
        bundle.putString("wx_pay_package", packageValue);
        bundle.putString("wx_pay_nonce", nonceStr);
        bundle.putString("wx_pay_timestamp", timeStamp);
        bundle.putString("wx_pay_sign", sign);
    }
}
