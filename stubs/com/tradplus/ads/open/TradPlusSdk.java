package com.tradplus.ads.open;

import android.content.Context;
import android.util.Log;

/** Stand-in for TradPlus's TradPlusSdk (the ad network is not rebuilt here). */
public class TradPlusSdk {
    private static String s_appId;

    public static void initSdk(Context context, String appId) {
        s_appId = appId;
        Log.i("TradPlus", "initSdk " + appId);
    }
}
