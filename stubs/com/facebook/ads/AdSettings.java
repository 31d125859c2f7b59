package com.facebook.ads;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Audience Network's AdSettings: keeps the test devices it is given. */
public class AdSettings {
    private static final Set<String> s_testDevices = new HashSet<>();

    public static void addTestDevices(Collection<String> deviceIdHashes) {
        s_testDevices.addAll(deviceIdHashes);
    }
}
