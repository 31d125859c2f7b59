package com.facebook.internal;

/** Stand-in for Facebook's internal Utility. */
public final class Utility {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
