package com.tradplus.ads.mobileads.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for TradPlus's SegmentUtils: keeps the custom tags that segment the traffic. */
public class SegmentUtils {
    private static final Map<String, Object> s_customMap = new HashMap<>();

    public static void initCustomMap(Map<String, Object> customMap) {
        s_customMap.clear();
        if (customMap != null)
            s_customMap.putAll(customMap);
        Log.i("TradPlus", "custom tags " + s_customMap);
    }
}
