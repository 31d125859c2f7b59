/*
 * Exercises the Google sign-in and Play Billing bridges through NativeSide messages sent on two
 * protocol names under Robolectric. Sign-in is answered by hand at the started
 * GoogleSignInActivity, and the checks read LoginRequestResult. Billing reads its product catalog
 * from a system property, and StorePayments.accept switches whether a payment goes through. Some
 * helpers idle the main looper before reading a reply so that work posted there has run. unpaid
 * resets both the payment switch and the catalog after every test.
 */
package com.gallaria.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StorePayments;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.NativeSide;
import com.gallaria.cisframework.protocol.IAPProtocol;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    /**
     * Sign-in and billing answer on separate protocol names.
     */
    static final String SIGN_IN = "com.gallaria.google";
    static final String IAB = "com.gallaria.google.iab";
    NativeSide side;
    CISActivity activity;

    @Before
    public void start() {
        side = NativeSide.install();
        activity = Robolectric.buildActivity(CISActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // Back to refusing payments, so a test that turned them on does not affect the next one.
        StorePayments.accept(false);
        System.clearProperty(BillingClient.CATALOG_PROPERTY);
    }

    JsonObject properties(String method) {
        // Idled first, so that a reply posted to the main looper is already in side when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return side.last(method).getAsJsonObject("Properties");
    }

    /**
     * Starts a login and checks the screen and its server_client_id extra. It then answers with
     * the given code and intent and returns Properties.data of the reply, whose MessageId must
     * match id.
     */
    JsonObject signIn(long id, int resultCode, Intent answer) {
        NativeSide.send(SIGN_IN, "LoginRequest", id, "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("google-client-id-placeholder", started.intent.getStringExtra("server_client_id"));
        shadowOf(activity).receiveResult(started.intent, resultCode, answer);
        JsonObject result = side.last("LoginRequestResult");
        assertEquals(id, result.get("MessageId").getAsLong());
        return result.getAsJsonObject("Properties").getAsJsonObject("data");
    }

    @Test
    public void googleSignIn() {
        NativeSide.send(SIGN_IN, "SDKInit_Login", 1, "{\"category\":1}");
        assertEquals("GoogleLoginSDKInfo", properties("SDKInitResult").get("sdkId").getAsString());
        side.received.clear();
        // Category 3 gets no SDKInitResult, which is why received was cleared first: otherwise the
        // earlier reply would still be found.
        NativeSide.send(SIGN_IN, "SDKInit_Login", 2, "{\"category\":3}");
        assertNull(side.last("SDKInitResult"));
        assertEquals("GoogleLoginSDKInfo", NativeSide.call(SIGN_IN, "GetSDKId", 3, "{\"category\":1}").getAsJsonObject("Properties").get("id").getAsString());
        // For category 0, GetSDKId returns no reply at all.
        assertNull(NativeSide.call(SIGN_IN, "GetSDKId", 4, "{\"category\":0}"));

        JsonObject user = signIn(5, Activity.RESULT_OK, new Intent().putExtra("id", "g1")
                .putExtra("id_token", "jwt").putExtra("email", "a@b.c")).getAsJsonObject("data");
        assertEquals("g1", user.get("userid").getAsString());
        assertEquals("jwt", user.get("token").getAsString());
        assertEquals("a@b.c", user.get("email").getAsString());

        // A cancel that carries a status extra gives code 84011 with that status as subCode; a
        // cancel with no data gives 8401.
        JsonObject cancel = signIn(6, Activity.RESULT_CANCELED, new Intent().putExtra("status", 12501)).getAsJsonObject("error");
        assertEquals(84011, cancel.get("code").getAsInt());
        assertEquals(12501, cancel.get("subCode").getAsInt());
        assertEquals(8401, signIn(7, Activity.RESULT_CANCELED, null).getAsJsonObject("error").get("code").getAsInt());

        // a result with no sign-in pending is ignored
        side.received.clear();
        // The test starts the screen itself with request code 9001 and answers it with an id, but
        // no LoginRequest came first.
        activity.startActivityForResult(new Intent(activity, GoogleSignInActivity.class), 9001);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", "g2"));
        assertNull(side.last("LoginRequestResult"));

        NativeSide.send(SIGN_IN, "Logout", 8, "{}");
        // Idled so that work posted by Logout runs before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean signedOut = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
            signedOut |= item.msg.equals("signout complete");
        assertTrue(signedOut);
    }

    JsonObject purchase(long id, String sku) {
        NativeSide.send(IAB, "PurchaseProduct", id, "{\"request\":{\"sku\":\"" + sku + "\",\"cisOrderID\":\"order-" + id + "\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject result = side.last("OnPurchaseResult");
        assertEquals(id, result.get("MessageId").getAsLong());
        return result.getAsJsonObject("Properties").getAsJsonObject("res");
    }

    JsonArray restore(long id) {
        // The reply is read straight after send, with no looper idling.
        NativeSide.send(IAB, "RestorePurchase", id, "{}");
        JsonObject result = side.last("OnRestoreResult");
        assertEquals(id, result.get("MessageId").getAsLong());
        return result.getAsJsonObject("Properties").getAsJsonObject("restoreList").getAsJsonArray("data");
    }

    @Test
    public void playBilling() {
        // The catalog has one product, gem, priced at 990000 micros in USD.
        System.setProperty(BillingClient.CATALOG_PROPERTY, "[{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"description\":\"A bag of gems\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}]");
        NativeSide.send(IAB, "SDKInit_IAP", 1, "{\"category\":0}");
        assertTrue(properties("SDKInitResult").get("success").getAsBoolean());
        // Nothing has been bought yet, so restore returns an empty list.
        assertEquals(0, restore(2).size());

        NativeSide.send(IAB, "RefreshProducts", 3, "{\"products\":[\"gem\",\"coins\"]}");
        JsonArray products = properties("OnRefreshResult").getAsJsonObject("res").getAsJsonArray("data");
        // coins is not in the catalog, so only gem comes back, and its 990000 micros become a
        // price of 0.99.
        assertEquals(1, products.size());
        assertEquals(0.99, products.get(0).getAsJsonObject().get("price").getAsDouble(), 1e-9);

        // An unknown product gives ProductNotFound. While payments are refused, a known product
        // ends as PurchaseCancel.
        assertEquals(IAPProtocol.CISIAPRetCode.ProductNotFound.getValue(), purchase(4, "coins").getAsJsonObject("error").get("code").getAsInt());
        assertEquals(IAPProtocol.CISIAPRetCode.PurchaseCancel.getValue(), purchase(5, "gem").getAsJsonObject("error").get("code").getAsInt());

        StorePayments.accept(true);
        JsonObject bought = purchase(6, "gem").getAsJsonObject("data");
        String order = bought.get("transactionID").getAsString();
        assertTrue(order.startsWith("GPA."));
        assertTrue(bought.getAsJsonObject("extra").get("purchaseData").getAsString().contains("\"obfuscatedAccountId\":\"order-6\""));

        JsonArray restored = restore(7);
        assertEquals(1, restored.size());
        // The unconfirmed purchase is returned by restore, with the order id back in
        // purchaseRequest.cisOrderID.
        assertEquals(order, restored.get(0).getAsJsonObject().get("transactionID").getAsString());
        assertEquals("order-6", restored.get(0).getAsJsonObject().getAsJsonObject("purchaseRequest").get("cisOrderID").getAsString());

        NativeSide.send(IAB, "ConfirmPurchase", 8, "{\"transaction\":{\"transactionID\":\"" + order + "\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // Once that transaction is confirmed and the looper idled, restore returns nothing.
        assertEquals(0, restore(9).size());
    }
}
