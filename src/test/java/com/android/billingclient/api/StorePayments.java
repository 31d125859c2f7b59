package com.android.billingclient.api;

/** Test-only: lets a test have the billing stand-in take payments. */
public class StorePayments {
    public static void accept(boolean accepted) {
        BillingClient.paymentsAccepted = accepted;
    }
}
