/*
 * Checks that CISActivity forwards its lifecycle and callback events to the CISCustomSDK objects
 * in CISApplication's SDK list, in the order they occur. It also checks that configuration changes
 * and permission results are reported to native. The test drives the activity through a
 * Robolectric controller and direct calls, then compares the strings PlugIn recorded against the
 * expected sequence. A second test writes an Android ID into secure settings and reads it back
 * through the activity.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityEventsTest {
    /**
     * Overrides only the hooks under test, and each appends one string that holds its arguments,
     * so one list comparison checks both order and values.
     */
    static class PlugIn extends CISCustomSDK {
        final List<String> events = new ArrayList<>();

        @Override
        public void onActivityCreated(Activity activity) {
            events.add("created");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            events.add("resumed");
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Request code, result code and extra k go into one string, e.g. "result 5 -1 v",
            // since RESULT_OK is -1.
            events.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("k"));
        }

        @Override
        public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
            // ORIENTATION_LANDSCAPE is 2, which gives "configuration 2".
            events.add("configuration " + newConfig.orientation);
        }

        @Override
        public void onActivityRestart(Activity activity) {
            events.add("restart");
        }

        @Override
        public void onActivityNewIntent(Activity activity, Intent intent) {
            events.add("intent " + intent.getAction());
        }

        @Override
        public void onBackPressed(Activity activity) {
            events.add("back");
        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Only the first permission and the first grant result are recorded.
            events.add("permissions " + requestCode + " " + permissions[0] + " " + grantResults[0]);
        }
    }

    @Test
    public void mainActivityEventsReachThePlugIns() {
        NativeSide side = NativeSide.install();
        PlugIn plugIn = new PlugIn();
        // The plug-in is added before setup so that the created and resumed events reach it; index
        // 0 places it at the front of the list.
        CISApplication.getInstance().mSDKs.add(0, plugIn);

        ActivityController<CISActivity> controller = Robolectric.buildActivity(CISActivity.class).setup();
        CISActivity activity = controller.get();
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // Copies the current configuration so that only the orientation differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The controller must still hold the same instance, meaning the activity handled the
        // change instead of being recreated.
        assertSame(activity, controller.get());
        // Only stop and restart are driven, and the expected list holds no second "resumed".
        controller.stop().restart();
        controller.newIntent(new Intent("com.example.NEXT"));
        activity.onBackPressed();
        activity.onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{0});

        // The order here is the order the events were triggered above.
        assertEquals(List.of("created", "resumed", "result 5 -1 v", "configuration 2", "restart",
                "intent com.example.NEXT", "back", "permissions 7 android.permission.CAMERA 0"), plugIn.events);

        // The configuration change is also expected to reach native as an
        // ActivityOnConfigurationChange message.
        assertTrue(side.last("ActivityOnConfigurationChange") != null);
        JsonObject permissions = side.last("RequestPermissionsResult").getAsJsonObject("Properties");
        assertEquals(7, permissions.get("requestCode").getAsInt());
        assertEquals("android.permission.CAMERA", permissions.getAsJsonArray("permissions").get(0).getAsString());
    }

    @Test
    public void androidIdIsRead() {
        CISActivity activity = Robolectric.buildActivity(CISActivity.class).setup().get();
        // Robolectric's secure settings accept writes, so the ID can be set before it is read.
        android.provider.Settings.Secure.putString(activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.getAndroidID());
    }
}
