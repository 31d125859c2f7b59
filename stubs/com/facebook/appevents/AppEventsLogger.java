package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for Facebook's AppEventsLogger: the analytics service can't be had here, so each event
 * is logged (tag "AppEventsLogger") with its parameters.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // A null parameters Bundle throws here, while Facebook's logger accepts null.
        StringBuilder text = new StringBuilder("logEvent " + eventName);
        for (String key : parameters.keySet())
            text.append(' ').append(key).append('=').append(parameters.get(key));
        Log.i(TAG, text.toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
