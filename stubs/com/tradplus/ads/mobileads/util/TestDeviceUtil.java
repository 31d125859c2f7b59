package com.tradplus.ads.mobileads.util;

import android.util.Log;

/** Stand-in for TradPlus's TestDeviceUtil: keeps whether test ads are asked for. */
public class TestDeviceUtil {
    private static final TestDeviceUtil s_instance = new TestDeviceUtil();
    private boolean needTestDevice = false;

    public static TestDeviceUtil getInstance() {
        return s_instance;
    }

    public void setNeedTestDevice(boolean needTestDevice) {
        this.needTestDevice = needTestDevice;
        Log.i("TradPlus", "test device " + needTestDevice);
    }
}
