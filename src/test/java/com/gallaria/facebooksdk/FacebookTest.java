/*
 * Drives the Facebook bridge under Robolectric. Each test sends protocol messages through
 * NativeSide as the native side would, answers any screen the SDK starts for a result, and checks
 * the replies captured by side. Each test starts from a fresh NativeSide capture and a set-up
 * CISActivity. The helpers answer, signIn, friends and serve pair a request with its simulated
 * outcome. For friends queries, a local HttpServer stands in for the Graph host through a system
 * property, and stopServer clears that property after every test. The analytics and direct
 * photo-share checks read Robolectric's captured log lines, not replies.
 */
package com.gallaria.facebooksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cis.fb.fbshare.CISFBshare;

import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.NativeSide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Every message in this class is addressed to this protocol name, taken from the bridge class
     * itself.
     */
    static final String FB = CISFacebookSDK.PROTOCOL;
    NativeSide side;
    CISActivity activity;
    HttpServer server;

    @Before
    public void start() {
        // A new capture for each test; setup() then takes the activity through create, start and
        // resume before any message is sent.
        side = NativeSide.install();
        activity = Robolectric.buildActivity(CISActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Only the friends test creates a server; stop(0) waits no time for open exchanges before
        // shutting down.
        if (server != null)
            server.stop(0);
        // Cleared after every test so Graph requests in a later test do not go to a server that is
        // already stopped.
        System.clearProperty(GraphRequest.GRAPH_HOST_PROPERTY);
    }

    /** Answers the screen that the SDK started for a result, as the person would. */
    Intent answer(int resultCode, Intent data) {
        // Takes the next activity started for a result and checks that it is the Facebook screen;
        // if nothing was started, started is null and the test fails here. The started intent is
        // returned so callers can inspect what the SDK asked for.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult pairs the result with the original request by its intent, so the request
        // code the SDK chose is the one used.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /**
     * Properties object of the newest message with that method name that the bridge sent back.
     */
    JsonObject properties(String method) {
        return side.last(method).getAsJsonObject("Properties");
    }

    /**
     * The requested permissions stay fixed, while the granted ones come from the arguments; the
     * friends test uses this to vary whether user_friends was granted.
     */
    void signIn(String... permissions) {
        NativeSide.send(FB, "SDKInit_Login", 1, "{\"category\":1}");
        NativeSide.send(FB, "LoginRequest", 2, "{\"permission\":[\"public_profile\",\"user_friends\"]}");
        answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "u42").putExtra("access_token", "tok")
                .putExtra("permissions", permissions));
    }

    @Test
    public void loginThroughTheLoginProtocol() {
        NativeSide.send(FB, "SDKInit_Login", 1, "{\"category\":1}");
        assertTrue(properties("SDKInitResult").get("success").getAsBoolean());
        // GetSDKId is answered at once through call, whereas replies to send are read back from
        // side.
        assertEquals("FacebookLoginSDKInfo", NativeSide.call(FB, "GetSDKId", 9, "{\"category\":1}").getAsJsonObject("Properties").get("id").getAsString());

        // Here the permissions arrive as one comma-separated string under extra, not as the array
        // form that signIn uses.
        NativeSide.send(FB, "LoginRequest", 2, "{\"extra\":{\"permission\":\"user_birthday,user_friends\"}}");
        Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "u42").putExtra("access_token", "tok")
                .putExtra("permissions", new String[]{"public_profile"}));
        // The screen is asked for public_profile and email first, then the two names split from
        // the string, in that order.
        assertEquals("[public_profile, email, user_birthday, user_friends]",
                java.util.Arrays.toString(screen.getStringArrayExtra("permissions")));
        JsonObject result = side.last("LoginRequestResult");
        assertEquals(2, result.get("MessageId").getAsLong());
        // The user lies two levels down, at Properties.data.data; userid and token are copied from
        // the result's user_id and access_token extras.
        JsonObject user = result.getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("data");
        assertEquals("u42", user.get("userid").getAsString());
        assertEquals("tok", user.get("token").getAsString());
        assertTrue(NativeSide.call(FB, "IsLogined", 3, "{}").getAsJsonObject("Properties").get("logined").getAsBoolean());
        JsonObject token = NativeSide.call(FB, "GetCurrentAccessToken", 4, "{}").getAsJsonObject("Properties");
        assertEquals("u42", token.get("UserId").getAsString());
        // The token lists only the permissions granted in the result, not the four that were
        // requested.
        assertEquals("[\"public_profile\"]", token.get("Permissions").toString());
        assertTrue(NativeSide.call(FB, "IsInitialized", 5, "{}").getAsJsonObject("Properties").get("inited").getAsBoolean());

        NativeSide.send(FB, "Logout", 6, "{}");
        assertFalse(NativeSide.call(FB, "IsLogined", 7, "{}").getAsJsonObject("Properties").get("logined").getAsBoolean());
        // After logout a token object is still returned, but it no longer carries a UserId.
        assertFalse(NativeSide.call(FB, "GetCurrentAccessToken", 8, "{}").getAsJsonObject("Properties").has("UserId"));
    }

    @Test
    public void loginCancelledOrFailed() {
        NativeSide.send(FB, "SDKInit_Login", 1, "{\"category\":1}");
        NativeSide.send(FB, "LoginRequest", 2, "{\"permission\":[\"public_profile\"]}");
        // the bridge's own form asks for its permission array as it is
        assertEquals("[public_profile]", java.util.Arrays.toString(answer(Activity.RESULT_CANCELED, null).getStringArrayExtra("permissions")));
        JsonObject cancel = side.last("LoginRequestResult");
        assertEquals(2, cancel.get("MessageId").getAsLong());
        // A cancelled screen gives code 84011 and keeps the MessageId of the request.
        assertEquals(84011, cancel.getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("error").get("code").getAsInt());

        NativeSide.send(FB, "LoginRequest", 3, "{\"permission\":[\"public_profile\"]}");
        // RESULT_OK with an error extra counts as a failure: code 8401, with the extra's text as
        // msg.
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        JsonObject error = side.last("LoginRequestResult").getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("error");
        assertEquals(8401, error.get("code").getAsInt());
        assertEquals("network down", error.get("msg").getAsString());
    }

    /**
     * Folds a share result into one number, 0 when result.success is true and the error code
     * otherwise, so each success or failure is checked with a single assertEquals.
     */
    int shareError(String method) {
        JsonObject result = properties(method).getAsJsonObject("result");
        return result.get("success").getAsBoolean() ? 0 : result.getAsJsonObject("error").get("code").getAsInt();
    }

    @Test
    public void shareThroughTheSocialProtocol() {
        // Category 2 selects the social side of the bridge, where category 1 selected login.
        NativeSide.send(FB, "SDKInit_Social", 1, "{\"category\":2}");
        assertEquals("FacebookSocialSDKInfo", properties("SDKInitResult").get("sdkId").getAsString());
        String share = "{\"type\":0,\"shareType\":0,\"content\":{\"imagePath\":\"/nowhere.png\"}}";

        // Without the app package installed, the share fails with code 3 and keeps its own
        // MessageId.
        NativeSide.send(FB, "ShareContent", 2, share);
        assertEquals(3, shareError("ShareContentResult"));
        assertEquals(2, side.last("ShareContentResult").get("MessageId").getAsLong());

        installFacebookApp();
        NativeSide.send(FB, "ShareContent", 3, share);
        // A single image path gives a photos count of 1 on the screen's intent; answering with a
        // post_id gives success.
        assertEquals(1, answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1")).getIntExtra("photos", 0));
        assertEquals(0, shareError("ShareContentResult"));
        assertEquals(3, side.last("ShareContentResult").get("MessageId").getAsLong());

        NativeSide.send(FB, "ShareContent", 4, share);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled share gives code 2.
        assertEquals(2, shareError("ShareContentResult"));
        // For social type 0, share type 0 is the only type listed.
        assertEquals("[0]", NativeSide.call(FB, "GetSupportedShareTypes", 5, "{\"socialType\":0}")
                .getAsJsonObject("Properties").getAsJsonObject("data").get("data").toString());
    }

    /**
     * Only the package name is set; installing it in the shadow package manager is enough for the
     * shares here to reach the screen.
     */
    void installFacebookApp() {
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(katana);
    }

    @Test
    public void eachShareAnswerReachesOnlyItsOwnCaller() {
        installFacebookApp();
        NativeSide.send(FB, "SDKInit_Social", 1, "{\"category\":2}");
        String share = "{\"type\":0,\"shareType\":0,\"content\":{\"imagePath\":\"/nowhere.png\"}}";
        // In order: bridge share 2 succeeds, a direct sharePhoto with id 7 is cancelled, then
        // bridge share 3 is cancelled. Each answer has to reach the caller that started it.
        NativeSide.send(FB, "ShareContent", 2, share);
        answer(Activity.RESULT_OK, new Intent());
        CISFBshare.sharePhoto("/nowhere.png", 7);
        answer(Activity.RESULT_CANCELED, null);
        NativeSide.send(FB, "ShareContent", 3, share);
        answer(Activity.RESULT_CANCELED, null);

        List<Long> answered = new ArrayList<>();
        for (JsonObject message : side.received)
            if (message.get("Method").getAsString().equals("ShareContentResult"))
                answered.add(message.get("MessageId").getAsLong());
        // Only the two bridge shares produce a ShareContentResult, in order, so the direct share's
        // cancel did not leak into the bridge.
        assertEquals(List.of(2L, 3L), answered);
        List<String> unity = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("CISFBshareMgr."))
                unity.add(item.msg);
        // The direct share's cancel is the only log line of its kind, so neither bridge answer was
        // sent there as well.
        assertEquals(List.of("UnitySendMessage CISFBshareMgr.onShareCancel(7)"), unity);
    }

    JsonObject friends(long id) {
        // Sends the request, then polls for the reply for up to 100 rounds of 50 ms (about 5
        // seconds). Each round runs the main looper's queue so a reply posted there can arrive. If
        // no reply comes, ret is null and the test fails.
        NativeSide.send(FB, "GetUserFriends", id, "{}");
        for (int i = 0; i < 100 && side.last("GetUserFriendsRet") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        JsonObject ret = side.last("GetUserFriendsRet");
        // Cleared so that the next call's side.last cannot return this reply.
        side.received.clear();
        assertEquals(id, ret.get("MessageId").getAsLong());
        return ret.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    void serve(int status, String body) throws Exception {
        // Port 0 makes the server bind to any free loopback port, and the Graph host property is
        // then pointed at that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only a request for u42's friends, with fields id,name and token tok, gets the body;
            // any other path gets {} with the same status.
            String answer = exchange.getRequestURI().toString().startsWith("/u42/friends?fields=id%2Cname&access_token=tok") ? body : "{}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the number of bytes in the UTF-8 encoding, which is what the header
            // needs.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(GraphRequest.GRAPH_HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void userFriends() throws Exception {
        NativeSide.send(FB, "Logout", 1, "{}");
        // Logged out gives code 2; logged in without user_friends gives code 3.
        assertEquals(2, friends(10).getAsJsonObject("error").get("code").getAsInt());
        signIn("public_profile");
        assertEquals(3, friends(11).getAsJsonObject("error").get("code").getAsInt());

        signIn("public_profile", "user_friends");
        // With user_friends granted but before serve sets a host, the request ends with code 4.
        assertEquals(4, friends(12).getAsJsonObject("error").get("code").getAsInt());

        serve(200, "{\"data\":[{\"id\":\"7\",\"name\":\"Ann\"}]}");
        // The data array of a 200 body is passed through unchanged under result.data.
        assertEquals(JsonParser.parseString("{\"data\":[{\"id\":\"7\",\"name\":\"Ann\"}]}"), friends(13).get("data"));
        // Stopped here because serve overwrites the field; stopServer stops only the last server.
        server.stop(0);

        serve(400, "{\"error\":{\"message\":\"Invalid token\",\"code\":190}}");
        JsonObject error = friends(14).getAsJsonObject("error");
        assertEquals("Invalid token", error.get("msg").getAsString());
        // A Graph error's message becomes msg and its numeric code becomes subCode, e.g. 190.
        assertEquals(190, error.get("subCode").getAsInt());
    }

    /**
     * True if any captured log message contains the text anywhere, so each call can match a
     * different line.
     */
    boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text))
                return true;
        return false;
    }

    @Test
    public void analyticsReachTheLogger() {
        // the logger is made on first use, also before InitAnalytics
        NativeSide.send(FB, "AnalyticsLogTransaction", 3, "{\"itemName\":\"gems\",\"transId\":\"T1\",\"price\":0.99,\"currencyCode\":\"USD\"}");
        // InitAnalytics comes after the transaction, which is still expected to be logged as a
        // purchase.
        NativeSide.send(FB, "InitAnalytics", 1, "{}");
        NativeSide.send(FB, "AnalyticsLogEvent", 2, "{\"event\":\"boss_down\",\"data\":{\"boss\":\"troll\",\"coins\":5}}");
        NativeSide.send(FB, "AnalyticsLogEvent", 6, "{\"event\":\"tap\"}");
        // A null value inside data is accepted, and the other key, gems=2, is still logged.
        NativeSide.send(FB, "AnalyticsLogEvent", 7, "{\"event\":\"chest\",\"data\":{\"gold\":null,\"gems\":2}}");
        // eventType 0 becomes the level-achieved event with level as fb_level. eventType 3 becomes
        // tutorial completion, with the boolean success logged as fb_success=1.
        NativeSide.send(FB, "AnalyticsLogSpecialEvent", 4, "{\"eventType\":0,\"data\":{\"level\":\"7\"}}");
        NativeSide.send(FB, "AnalyticsLogSpecialEvent", 5, "{\"eventType\":3,\"data\":{\"contentData\":\"c\",\"contentId\":\"t1\",\"success\":true}}");
        // activateApp is logged with the app's package name.
        assertTrue(logged("activateApp " + RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(logged("logEvent boss_down") && logged("boss=troll") && logged("coins=5"));
        assertTrue(logged("logEvent tap") && logged("logEvent chest") && logged("gems=2"));
        // Price and currency appear as sent: 0.99 USD.
        assertTrue(logged("logPurchase 0.99 USD"));
        assertTrue(logged("logEvent fb_mobile_level_achieved fb_level=7"));
        assertTrue(logged("fb_mobile_tutorial_completion") && logged("fb_success=1"));
    }

    @Test
    public void specialEventBeforeInitAnalytics() {
        // A special event sent first, with no InitAnalytics and no earlier event, still reaches
        // the logger.
        NativeSide.send(FB, "AnalyticsLogSpecialEvent", 1, "{\"eventType\":0,\"data\":{\"level\":\"2\"}}");
        assertTrue(logged("logEvent fb_mobile_level_achieved fb_level=2"));
    }

    @Test
    public void sharePhotoResultsReachUnity() {
        // Direct photo shares report through log lines that carry the share id: success for 7,
        // cancel for 8, and for 9 a failure JSON with the id and the error extra's text.
        CISFBshare.sharePhoto("/nowhere.png", 7);
        answer(Activity.RESULT_OK, new Intent());
        CISFBshare.sharePhoto("/nowhere.png", 8);
        answer(Activity.RESULT_CANCELED, null);
        CISFBshare.sharePhoto("/nowhere.png", 9);
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertTrue(logged("UnitySendMessage CISFBshareMgr.onShareSuccess(7)"));
        assertTrue(logged("UnitySendMessage CISFBshareMgr.onShareCancel(8)"));
        assertTrue(logged("UnitySendMessage CISFBshareMgr.onShareFailed({\"id\":9,\"error\":\"no network\"})"));
    }
}
