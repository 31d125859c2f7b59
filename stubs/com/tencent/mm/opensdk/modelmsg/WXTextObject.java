package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/** Stand-in for WeChat's WXTextObject. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public void toBundle(Bundle bundle) {
        // A key of this stub's own; WeChat's text object writes under another.
        bundle.putString("wx_text", text);
    }
}
