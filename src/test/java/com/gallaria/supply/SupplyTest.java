/*
 * Checks local notifications, the older alarm helper, and store rating launches under Robolectric.
 * Scheduling goes through NativeSide or CISNotifyAlarm and is observed on the shadow AlarmManager.
 * fireNextAlarm sends the alarm's broadcast and idles the main looper so the notification gets
 * posted. Pending ids are read back from the default shared preferences under the key
 * <package>:alarms, as a JSON array. Rating tests make view intents resolvable or install
 * packages, then read both the reply's status and the intent that was started.
 */
package com.gallaria.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallaria.android.CISNotifyAlarm;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.NativeSide;
import com.gallaria.localnotification.CISLocalNotification;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class SupplyTest {
    static final String LOCAL = "com.gallaria.localNotification";
    static final String RATING = "com.gallaria.rating";
    Application app;
    NativeSide side;
    /**
     * Kept so that a test can take the activity through pause, stop and destroy.
     */
    ActivityController<CISActivity> controller;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        side = NativeSide.install();
        controller = Robolectric.buildActivity(CISActivity.class).setup();
    }

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the next scheduled alarm as AlarmManager does: its PendingIntent's broadcast. */
    void fireNextAlarm() throws Exception {
        // Fires the alarm at the head of the shadow's list; idling then lets the receiver run and
        // post its notification.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    String storedIds() {
        // Falls back to [] when nothing was stored, so a missing list and an empty one compare the
        // same.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getPackageName() + ":alarms", "[]");
    }

    Notification shown(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    void schedule(int seconds, String title, int id) {
        // The same number is used as the message id and the notification identifier, so shown(id)
        // finds the posted notification.
        NativeSide.send(LOCAL, "LocalNotification_ScheduleNotification", id,
                "{\"secondFromNow\":" + seconds + ",\"title\":\"" + title + "\",\"content\":\"Come back\",\"identifier\":" + id + "}");
    }

    @Test
    public void scheduledNotificationIsPostedByItsAlarm() throws Exception {
        schedule(60, "Soup is ready", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // Measured after scheduling, so the delay is a little under 60000 ms; the 5-second margin
        // absorbs the time taken.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 55000 && delay <= 60000);
        assertEquals("[7]", storedIds());

        fireNextAlarm();
        Notification notification = shown(7);
        assertEquals("Soup is ready", shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getContentText());
        // Once the notification is posted, its id is dropped from the stored list.
        assertEquals("[]", storedIds());
    }

    @Test
    public void alarmPostsItsNotificationAfterTheActivityIsGone() throws Exception {
        schedule(5, "Fresh process", 8);
        controller.pause().stop().destroy();
        // a process started only for the alarm has created no activity
        java.lang.reflect.Field activity = CISLocalNotification.class.getDeclaredField("mCisActivity");
        activity.setAccessible(true);
        // The static field is set to null by reflection, so the alarm path has to build the
        // notification and its open intent without an activity.
        activity.set(null, null);

        fireNextAlarm();
        Notification notification = shown(8);
        assertEquals("Fresh process", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens CISActivity.
        assertEquals(CISActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void cleanAllCancelsAlarmsAndShownNotifications() throws Exception {
        schedule(1, "First", 1);
        fireNextAlarm();
        schedule(60, "Second", 2);
        schedule(90, "Third", 3);
        // The first one was already fired and removed, which leaves 2 and 3 in scheduling order.
        assertEquals("[2,3]", storedIds());

        NativeSide.send(LOCAL, "LocalNotification_CleanAllNotifications", 4, "{}");
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        // The clean call removes the pending alarms and also notification 1, which was already
        // shown.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("[]", storedIds());
    }

    @Test
    public void legacyAlarmsForUnity() throws Exception {
        CISNotifyAlarm.setAlarm(app, 30, "Legacy", "Text", 21);
        CISNotifyAlarm.setAlarm(app, 40, "Other", "Text", 22);
        CISNotifyAlarm.setAlarm(app, 50, "Third", "Text", 23);
        assertEquals(3, shadowOf(alarms()).getScheduledAlarms().size());

        // Cancelling 22 removes only its own alarm and id.
        CISNotifyAlarm.cancelAlarmById(app, 22);
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals("[21,23]", storedIds());

        // The alarm fired here belongs to 21, which leaves only 23 stored.
        fireNextAlarm();
        assertEquals("Legacy", shadowOf(shown(21)).getContentTitle());
        assertEquals("[23]", storedIds());

        CISNotifyAlarm.cancelAllAlarms(app);
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals("[]", storedIds());

        // Clears notification 21, which was already shown; cancelAllAlarms had not removed it.
        CISNotifyAlarm.ClearShowingNotifications(app);
        assertEquals(0, shadowOf(notifications()).size());
    }

    int ratingStatus(String platform) {
        // The platform number is placed in the JSON as given, and received is cleared so the next
        // call cannot read this reply.
        NativeSide.send(RATING, "Rating_LaunchPlatformRating", 30, "{\"reviewId\":\"r\",\"platform\":" + platform + "}");
        JsonObject ret = side.last("Rating_LaunchPlatformRatingRet");
        side.received.clear();
        return ret.getAsJsonObject("Properties").get("status").getAsInt();
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    void resolves(String uri) {
        // Lets a VIEW intent for exactly this URI resolve to a viewer activity, so the rating code
        // finds something to handle it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void googlePlayRating() {
        String pkg = app.getPackageName();
        // Platform 0 with neither link resolvable gives status 1 and starts nothing.
        assertEquals(1, ratingStatus("0"));
        assertNull(started());

        resolves("https://play.google.com/store/apps/details?id=" + pkg);
        // With only the web link resolvable, the status is 3 and the web page opens.
        assertEquals(3, ratingStatus("0"));
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, started().getDataString());

        resolves("market://details?id=" + pkg);
        // Once the market link resolves too, the status is 0 and the market link is opened
        // instead.
        assertEquals(0, ratingStatus("0"));
        assertEquals("market://details?id=" + pkg, started().getDataString());
    }

    @Test
    public void taptapAppStoreOtherAndInGameRating() {
        String pkg = app.getPackageName();
        // Platform 1 without its store app gives status 3 and opens the web link.
        assertEquals(3, ratingStatus("1"));
        assertEquals("http://d.taptap.com/latest?identifier=" + pkg, started().getDataString());
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        shadowOf(app.getPackageManager()).installPackage(taptap);
        // With the store app's package installed, the status is 0 and its own scheme link opens
        // the review tab.
        assertEquals(0, ratingStatus("1"));
        assertTrue(started().getDataString().startsWith("taptap://taptap.com/app?identifier=" + pkg + "&tab_name=review"));

        // Platform 2 gives status 2 and platform 3 gives status 1.
        assertEquals(2, ratingStatus("2"));
        assertEquals(1, ratingStatus("3"));

        NativeSide.send(RATING, "Rating_LaunchInGameRating", 31, "{}");
        // In-game rating and in-game review both answer with status 2, and in-game rating is
        // reported as unsupported.
        assertEquals(2, side.last("Rating_LaunchInGameRatingRet").getAsJsonObject("Properties").get("status").getAsInt());
        NativeSide.send(RATING, "Rating_LaunchInGameReview", 32, "{\"reviewId\":\"r\"}");
        assertEquals(2, side.last("Rating_LaunchInGameReviewRet").getAsJsonObject("Properties").get("status").getAsInt());
        assertTrue(!NativeSide.call(RATING, "Rating_IsSupportInGameRating", 33, "{}").getAsJsonObject("Properties").get("value").getAsBoolean());
    }
}
