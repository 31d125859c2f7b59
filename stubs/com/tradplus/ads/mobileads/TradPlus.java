package com.tradplus.ads.mobileads;

/** Stand-in for TradPlus's TradPlus flags. */
public class TradPlus {
    public static boolean isLocalDebugMode = false;
}
