/*
 * Robolectric tests for the AppsFlyer, Firebase and Umeng analytics bridges, driven by messages
 * sent through NativeSide. Results are checked in two ways: in the SDK log in ShadowLog, which is
 * polled because worker threads write it, and in self-check records fetched with the CISUnitTest
 * GetRecords call. In these tests a record's status is 0 before its action runs, 1 after it
 * succeeds and 2 after it fails.
 */
package com.gallaria.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.gallaria.cisframework.AndroidHost;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.NativeSide;
import com.gallaria.umeng.CISUmeng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Purchase properties shared by the AppsFlyer and Umeng LogTransection messages.
     */
    static final String PURCHASE = "{\"item\":\"gems\",\"transId\":\"T1\",\"sku\":\"gem\",\"price\":0.99,\"currencyCode\":\"USD\"}";

    /**
     * Installs the Android host, then starts CISActivity from a view intent whose query sets
     * sdkdbg and logverb to true.
     */
    @Before
    public void startMainActivityInSdkDebugMode() throws Exception {
        AndroidHost.install();
        Robolectric.buildActivity(CISActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cisframework://devtoolui?sdkdbg=true&logverb=true"))).setup();
    }

    /** Waits for the SDK's own log, written from its worker threads, to hold the text. */
    static boolean logged(String tagPrefix, String text) throws InterruptedException {
        return logLine(tagPrefix, text) != null;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), and returns the first message whose
     * tag starts with the prefix and whose text contains the given text; it returns null if no
     * such message appears in time.
     */
    static String logLine(String tagPrefix, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith(tagPrefix) && item.msg.contains(text))
                    return item.msg;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Unlike logLine, this counts only the log entries that exist now and does not wait.
     */
    static int count(String tagPrefix, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            n += item.tag.startsWith(tagPrefix) && item.msg.contains(text) ? 1 : 0;
        return n;
    }

    /** The SDK self-check record native reads for this protocol and action, or null. */
    static JsonObject record(String protocol, String action) {
        // Each call fetches a new list of records and returns the first one whose protocol and
        // action both match.
        JsonObject reply = NativeSide.call(CISUnitTest.PROTOCOL, "GetRecords", 99, "{}");
        for (JsonElement e : reply.getAsJsonObject("Properties").getAsJsonArray("records")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("protocol").getAsString().equals(protocol) && r.get("action").getAsString().equals(action))
                return r;
        }
        return null;
    }

    @Test
    public void appsFlyerLogsEachEvent() throws Exception {
        // Two SDKInit messages are sent on purpose, so the test can check that the second one does
        // not start the SDK again.
        NativeSide.send("com.gallaria.appsflyer", "SDKInit", 1, "{\"data\":{},\"category\":4}");
        NativeSide.send("com.gallaria.appsflyer", "SDKInit", 2, "{\"data\":{},\"category\":4}");
        NativeSide.send("com.gallaria.appsflyer", "LogTransection", 3, PURCHASE);
        NativeSide.send("com.gallaria.appsflyer", "RegisterAccount", 4, "{\"userId\":\"u42\"}");
        NativeSide.send("com.gallaria.appsflyer", "StartSession", 5, "{\"userId\":\"u42\"}");

        assertTrue(logged("AppsFlyer", "sendTrackingWithEvent: af_purchase"));
        assertTrue(logged("AppsFlyer", "setCustomerUserId = u42"));
        assertTrue(logged("AppsFlyer", "sendTrackingWithEvent: af_complete_registration"));
        assertTrue(logged("AppsFlyer", "sendTrackingWithEvent: af_login"));
        // the second SDKInit did nothing: the SDK was started once
        assertEquals(1, count("CIS-CISAppsFlyer", "Appkey: <set>"));
    }

    @Test
    public void firebaseInitsAndLogs() throws Exception {
        // The FirebaseInit record already succeeded before any message was sent, and once SDKInit
        // runs, the LogEvent record exists but has not run yet.
        assertEquals(1, record("com.gallaria.firebase", "FirebaseInit").get("status").getAsInt());
        NativeSide.send("com.gallaria.firebase", "SDKInit", 1, "{\"data\":{}}");
        assertEquals(0, record("com.gallaria.firebase", "LogEvent").get("status").getAsInt());

        NativeSide.send("com.gallaria.firebase", "LogEvent", 2, "{\"name\":\"level_up\",\"data\":{\"level\":3}}");
        assertEquals(1, record("com.gallaria.firebase", "LogEvent").get("status").getAsInt());
        // Firebase's own log of the event it recorded, with the whole number as given
        String recorded = logLine("FA", "Logging event: origin=app,name=level_up,params=Bundle[{");
        // The whole line is the assertion message, so a failure prints what Firebase actually
        // logged.
        assertTrue(recorded, recorded.contains(" level=3"));

        NativeSide.send("com.gallaria.firebase", "StartSession", 3, "{\"userId\":\"u42\"}");
        // Exactly one StartSession line for u42 is expected.
        assertEquals(1, count("CIS-CISFirebase", "Firebase StartSession:u42"));

        // a second SDKInit does not awake the record again
        NativeSide.send("com.gallaria.firebase", "SDKInit", 4, "{\"data\":{}}");
        assertEquals(1, record("com.gallaria.firebase", "LogEvent").get("status").getAsInt());
    }

    @Test
    public void firebaseLogEventWithoutDataEndsAsAFailedRecord() {
        NativeSide.send("com.gallaria.firebase", "SDKInit", 1, "{\"data\":{}}");
        NativeSide.send("com.gallaria.firebase", "LogEvent", 2, "{\"name\":\"level_up\"}");
        JsonObject record = record("com.gallaria.firebase", "LogEvent");
        // Sending LogEvent without data gives the record status 2, with an error message that
        // names a NullPointerException.
        assertEquals(2, record.get("status").getAsInt());
        assertTrue(record.getAsJsonObject("error").get("msg").getAsString().contains("NullPointerException"));
    }

    @Test
    public void umengInitsOnCreateOncePrivacyIsGranted() {
        // not granted at this start: only preInit ran
        assertEquals(null, record("com.gallaria.umeng", "UMengInit"));
        // commit writes synchronously, so the flag is stored before onCreate reads it.
        CISApplication.getSharedPrefernce().edit().putBoolean("privacy.granted", true).commit();
        // onCreate is run again only for the Umeng SDK among the registered SDKs, this time with
        // privacy granted.
        for (ICIScustomSDK sdk : CISApplication.getInstance().mSDKs) {
            if (sdk instanceof CISUmeng)
                sdk.onCreate(RuntimeEnvironment.getApplication());
        }
        assertEquals(1, record("com.gallaria.umeng", "UMengInit").get("status").getAsInt());
    }

    @Test
    public void umengEventsReachMobclickAgent() throws Exception {
        NativeSide.send("com.gallaria.umeng", "SDKInit", 1, "{\"data\":{}}");
        assertEquals(1, record("com.gallaria.umeng", "UMengInit").get("status").getAsInt());

        // Each of these messages must reach MobclickAgent, as the log checks below confirm.
        NativeSide.send("com.gallaria.umeng", "LogEvent", 2, "{\"name\":\"level_up\",\"data\":{\"level\":3}}");
        NativeSide.send("com.gallaria.umeng", "LogTransection", 3, PURCHASE);
        NativeSide.send("com.gallaria.umeng", "LogException", 4, "{\"desc\":\"boom\",\"isFatal\":false,\"stackTrace\":\"at x\"}");
        NativeSide.send("com.gallaria.umeng", "StartSession", 5, "{\"userId\":\"u42\"}");

        assertEquals(1, record("com.gallaria.umeng", "LogEvent").get("status").getAsInt());
        assertEquals(1, record("com.gallaria.umeng", "LogException").get("status").getAsInt());
        assertTrue(logged("MobclickAgent", "\"id\":\"level_up\""));
        assertTrue(logged("MobclickAgent", "\"level\":3"));
        assertTrue(logged("MobclickAgent", "\"id\":\"pay\""));
        assertTrue(logged("MobclickAgent", "\"money\":0.99"));
        assertTrue(logged("MobclickAgent", "\"source\":20"));
        assertTrue(logged("MobclickAgent", "\"puid\":\"u42\""));

        // The device info comes back as a JSON string inside the properties, so it is parsed a
        // second time, and only the presence of its keys is checked.
        JsonObject reply = NativeSide.call("com.gallaria.umeng", "GetDeviceInfo", 6, "{}");
        JsonObject info = JsonParser.parseString(reply.getAsJsonObject("Properties").get("device_info_json").getAsString()).getAsJsonObject();
        assertTrue(info.has("device_id") && info.has("mac"));
    }
}
