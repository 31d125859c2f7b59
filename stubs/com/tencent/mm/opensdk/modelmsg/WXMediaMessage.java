package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Stand-in for WeChat's WXMediaMessage: a shared message, its content and thumbnail. */
public class WXMediaMessage {
    public interface IMediaObject {
        /** Writes the content for the WeChat app. */
        void toBundle(android.os.Bundle bundle);
    }

    public String description;
    public IMediaObject mediaObject;
    public byte[] thumbData;

    public void setThumbImage(Bitmap thumb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
