/*
 * Robolectric tests for the ad bridges. The Facebook tests call CISFacebookAd's static methods and
 * check what reached Unity by reading UnityPlayer lines from ShadowLog. The TradPlus tests send
 * and call protocol messages through NativeSide and inspect what native received. Because ad
 * callbacks are posted to the main looper, the tests advance it with idle before they assert.
 */
package com.gallaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InstreamVideoAdView;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.NativeSide;
import com.gallaria.facebookad.CISFacebookAd;
import com.google.gson.JsonObject;
import com.tradplus.ads.open.reward.TPReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Protocol string used for every TradPlus message these tests send or call.
     */
    static final String TP = "com.gallaria.tradplus";
    CISActivity activity;
    NativeSide side;

    /**
     * Runs before each test: installs the native-side stub, then builds a CISActivity through
     * Robolectric's full setup, which creates, starts and resumes it.
     */
    @Before
    public void start() {
        side = NativeSide.install();
        activity = Robolectric.buildActivity(CISActivity.class).setup().get();
    }

    /**
     * idleFor runs main-looper tasks that fall due within the given span of fake time, so idle(0)
     * runs only the tasks that are already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the bridge told Unity's CISFacebookAdMgr so far, and forgets it. */
    static List<String> unity() {
        // Keeps only UnityPlayer lines and strips the prefix, so "UnitySendMessage
        // CISFacebookAdMgr.onVideoLoad(True)" becomes "onVideoLoad(True)".
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("UnityPlayer"))
                calls.add(item.msg.replace("UnitySendMessage CISFacebookAdMgr.", ""));
        // Clears every log entry, not just the Unity ones, so the next read sees only what was
        // logged after this point.
        ShadowLog.clear();
        return calls;
    }

    /**
     * ShowVideoAd starts a separate activity. Its intent is taken from the shadow's queue of
     * started activities and built, so the ad screen actually runs.
     */
    ActivityController<AudienceNetworkActivity> playRewarded() {
        CISFacebookAd.ShowVideoAd();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(AudienceNetworkActivity.class, started).setup();
    }

    @Test
    public void rewardedVideo() {
        // With true the ad plays in a separate AudienceNetworkActivity; with false, as
        // instreamVideo shows, it plays in a view on the current screen.
        CISFacebookAd.init("placement-1", true);
        idle(0);
        assertEquals(List.of("onVideoLoad(True)"), unity());
        assertTrue(CISFacebookAd.IsVideoAdReady());

        ActivityController<AudienceNetworkActivity> ad = playRewarded();
        assertFalse(CISFacebookAd.IsVideoAdReady());
        // Advancing by the full video length lets the video reach its end, after which the ad
        // activity is finishing.
        idle(AudienceNetworkActivity.VIDEO_MS);
        assertTrue(ad.get().isFinishing());
        // The activity is torn down before the log is read, so callbacks sent during pause, stop
        // or destroy are included in the check.
        ad.pause().stop().destroy();
        assertEquals(List.of("onVideoShowing()", "onVideoFinish(True)"), unity());

        // the used ad is replaced by a fresh one; this time the player closes it early
        CISFacebookAd.LoadVideoAd();
        idle(0);
        assertEquals(List.of("onVideoLoad(True)"), unity());
        // No idle happens here, so the ad screen is destroyed before the video ends, and the
        // finish reports False.
        playRewarded().pause().stop().destroy();
        assertEquals(List.of("onVideoShowing()", "onVideoFinish(False)"), unity());

        // No new ad was loaded after the last play, so this reports a failed finish at once, with
        // no onVideoShowing.
        CISFacebookAd.ShowVideoAd();
        assertEquals(List.of("onVideoFinish(False)"), unity());
    }

    /**
     * Depth-first search of the view tree for the first InstreamVideoAdView. The loop stops at the
     * first match, and the method returns null when there is none.
     */
    static InstreamVideoAdView adView(View view) {
        if (view instanceof InstreamVideoAdView)
            return (InstreamVideoAdView) view;
        InstreamVideoAdView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = adView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    @Test
    public void instreamVideo() throws Exception {
        CISFacebookAd.init("placement-2", false);
        idle(0);
        assertEquals(List.of("onVideoLoad(True)"), unity());
        // Unity calls from its own thread; the ad plays on the screen, at the screen's size
        Thread unityThread = new Thread(CISFacebookAd::ShowVideoAd);
        unityThread.start();
        // join makes the call from the other thread finish before the main looper runs the work
        // that the call posted.
        unityThread.join();
        idle(0);
        InstreamVideoAdView playing = adView(activity.getWindow().getDecorView());
        // A non-zero width and height show that the ad view was laid out on screen.
        assertTrue(playing.getWidth() > 0 && playing.getHeight() > 0);
        idle(AudienceNetworkActivity.VIDEO_MS);
        // the next ad is loading as the finish goes out
        assertEquals(List.of("onVideoShowing()", "onVideoFinish(True)", "onVideoLoad(True)"), unity());
        assertTrue(CISFacebookAd.IsVideoAdReady());
    }

    @Test
    public void placementWithoutIdFailsToLoad() {
        // An empty placement id fails to load and leaves no ad ready.
        CISFacebookAd.init("", true);
        idle(0);
        assertEquals(List.of("onVideoLoad(False)"), unity());
        assertFalse(CISFacebookAd.IsVideoAdReady());
    }

    /**
     * Returns the message native received for this method, or null when none has been received,
     * which the checks after the clear at 634 rely on.
     */
    JsonObject sent(String method) {
        return side.last(method);
    }

    @Test
    public void tradPlusRewardedVideo() {
        // SDKInit must be answered with an SDKInitResult carrying sdkId, and a GetSDKId call with
        // category 4 must return the same id.
        NativeSide.send(TP, "SDKInit", 1, "{\"data\":{\"unitid\":\"unit-1\",\"tradplusAppID\":\"app-1\"}}");
        assertEquals("TradPlusAdSDKInfo", sent("SDKInitResult").getAsJsonObject("Properties").get("sdkId").getAsString());
        assertEquals("TradPlusAdSDKInfo", NativeSide.call(TP, "GetSDKId", 2, "{\"category\":4}").getAsJsonObject("Properties").get("id").getAsString());

        // An empty list loads nothing. After the second list, which holds "" and "unit-2", exactly
        // two successful OnVideoAdLoad messages must be found in everything received.
        NativeSide.send(TP, "InitPlacements", 3, "{\"videoPlacements\":[]}");
        NativeSide.send(TP, "InitPlacements", 4, "{\"videoPlacements\":[\"\",\"unit-2\"]}");
        idle(0);
        int loads = 0;
        for (JsonObject m : side.received)
            loads += m.get("Method").getAsString().equals("OnVideoAdLoad") && m.getAsJsonObject("Properties").get("success").getAsBoolean() ? 1 : 0;
        assertEquals(2, loads);
        // Only a placement that has loaded reports ready; unit-3 was never set up.
        assertTrue(NativeSide.call(TP, "IsVideoAdReady", 5, "{\"placement\":\"unit-2\"}").getAsJsonObject("Properties").get("ready").getAsBoolean());
        assertFalse(NativeSide.call(TP, "IsVideoAdReady", 6, "{\"placement\":\"unit-3\"}").getAsJsonObject("Properties").get("ready").getAsBoolean());

        // Both the show event and the finish event carry MessageId 7, the id of the request that
        // caused them.
        NativeSide.send(TP, "ShowVideoAd", 7, "{\"placement\":\"\"}");
        idle(0);
        assertEquals(7, sent("OnVideoAdShow").get("MessageId").getAsLong());
        JsonObject finish = sent("OnVideoAdFinish");
        assertEquals(7, finish.get("MessageId").getAsLong());
        assertTrue(finish.getAsJsonObject("Properties").get("success").getAsBoolean());

        side.received.clear();
        // After the clear, a show for an unknown placement must produce neither a show event nor a
        // finish event.
        NativeSide.send(TP, "ShowVideoAd", 8, "{\"placement\":\"unit-3\"}");
        idle(0);
        assertNull(sent("OnVideoAdShow"));
        assertNull(sent("OnVideoAdFinish"));

        // These two messages are checked only through the log text they produce, such as "custom
        // tags {level=5}" and a line that starts with "entryAdScenario unit-2".
        NativeSide.send(TP, "SetCustomTags", 9, "{\"customTags\":{\"level\":\"5\"}}");
        NativeSide.send(TP, "ReportQueryAd", 10, "{\"placement\":\"unit-2\"}");
        boolean tags = false, scenario = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            tags |= item.msg.equals("custom tags {level=5}");
            scenario |= item.msg.startsWith("entryAdScenario unit-2");
        }
        assertTrue(tags && scenario);
    }

    @Test
    public void tradPlusEventsNameTheLayerThatFilled() {
        // The property gives each placement its waterfall layer; unit-x has no entry.
        System.setProperty(TPReward.WATERFALL_PROPERTY, "{"
                + "\"unit-a\":{\"adSourceName\":\"admob\",\"adSourceId\":\"ca-src\",\"appId\":\"ca-app\",\"unitId\":\"ca-unit\"},"
                + "\"unit-m\":{\"adSourceName\":\"Mintegral\",\"adSourceId\":\"mtg-src\",\"appId\":\"mtg-app\",\"unitId\":\"mtg-unit\"}}");
        try {
            NativeSide.send(TP, "SDKInit", 1, "{\"data\":{\"unitid\":\"unit-a\",\"tradplusAppID\":\"app-1\"}}");
            NativeSide.send(TP, "InitPlacements", 2, "{\"videoPlacements\":[\"unit-a\",\"unit-m\",\"unit-x\"]}");
            idle(0);
            Set<String> loaded = new HashSet<>();
            for (JsonObject m : side.received)
                if (m.get("Method").getAsString().equals("OnVideoAdLoad"))
                    loaded.add(m.getAsJsonObject("Properties").get("placement").getAsString());
            // The AdMob layer reports adSourceId#appId#AdMob, the Mintegral layer reports its
            // unitId twice followed by Mobvista, and a placement with no layer reports (null)
            // three times.
            assertEquals(Set.of("ca-src#ca-app#AdMob", "mtg-unit#mtg-unit#Mobvista", "(null)#(null)#(null)"), loaded);

            NativeSide.send(TP, "ShowVideoAd", 3, "{\"placement\":\"unit-m\"}");
            idle(0);
            assertEquals("mtg-unit#mtg-unit#Mobvista", sent("OnVideoAdShow").getAsJsonObject("Properties").get("placement").getAsString());
        } finally {
            // Cleared in finally so the waterfall cannot leak into other tests even when an
            // assertion fails.
            System.clearProperty(TPReward.WATERFALL_PROPERTY);
        }
    }
}
