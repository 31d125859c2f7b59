/*
 * Runs without any billing service behind it. startConnection always reports OK and never calls
 * onBillingServiceDisconnected, unlike the real client, which binds to the Play Store service and
 * can fail or lose the connection.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Play Billing's BillingClient, playing the store (the billing service is not
 * rebuilt here). Its catalog is the JSON array of SkuDetails JSON that the system property
 * "billing.catalog" holds, empty without it. A billing flow answers unpaid (USER_CANCELED): no
 * payment can be made here. Only code among the tests may set paymentsAccepted; then a flow for a
 * product of the catalog ends in a purchased Purchase. Purchases stay owned until consumed.
 */
public class BillingClient {
    public static final String CATALOG_PROPERTY = "billing.catalog";

    /** Set by tests only: whether the store takes the payment of a billing flow. */
    static boolean paymentsAccepted = false;
    private static final List<Purchase> s_owned = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build() succeeds without it. The real Builder's build() throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    private static List<SkuDetails> catalog() {
        List<SkuDetails> products = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(System.getProperty(CATALOG_PROPERTY, "[]"));
            for (int i = 0; i < array.length(); i++)
                products.add(new SkuDetails(array.getJSONObject(i).toString()));
        } catch (Exception ex) {
            products.clear();
        }
        return products;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalog()) {
            if (params.skus.contains(details.getSku()) && details.getType().equals(params.type))
                found.add(details);
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails product = null;
        for (SkuDetails details : catalog()) {
            if (params.skuDetails != null && details.getSku().equals(params.skuDetails.getSku()))
                product = details;
        }
        if (product == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "item is not in the catalog");
        if (!paymentsAccepted) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", product.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null)
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            String text = json.toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not an RSA signature from
            // Google Play, so checking it against the app's public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
            s_owned.add(purchase);
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            return result(BillingResponseCode.OK, "");
        } catch (Exception ex) {
            return result(BillingResponseCode.ERROR, ex.toString());
        }
    }

    /**
     * skuType is ignored, so subscriptions and in-app purchases come back together. The real
     * client returns only purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(s_owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase consumed = null;
        for (Purchase purchase : s_owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
                consumed = purchase;
        }
        boolean owned = consumed != null && s_owned.remove(consumed);
        handler.post(() -> consumeListener.onConsumeResponse(
                result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken));
    }
}
