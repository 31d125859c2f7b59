package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/** Stand-in for WeChat's BaseReq: a request's type, transaction and fields. */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    /** Writes the request's fields for the WeChat app. */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_command_type", getType());
        bundle.putString("wx_transaction", transaction);
    }
}
