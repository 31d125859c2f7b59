/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this same class acting as a BroadcastReceiver. The framework calls the protocol methods
 * on the instance registered in onCreate, while scheduling and cleaning use the static activity
 * captured in onActivityCreated as their Context. Each scheduled identifier serves as the alarm
 * PendingIntent's request code and is also stored in a JSON array in default SharedPreferences, so
 * cancelAllAlarms can still find pending alarms after the process restarts. onReceive shows the
 * notification and then drops its id from that stored list.
 */
package com.gallaria.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CISLocalNotification extends BroadcastReceiver
        implements
            ICIScustomSDK,
            SupplyProtocol.ISupplyProtocol,
            SupplyProtocol.ISupplyLocalNotificationProtocol
{
    private static final String TAG = "CISLocalNotification";
    /**
     * Set only in onActivityCreated. Until then scheduling does nothing.
     */
    private static Activity mCisActivity;
    /**
     * Serves both as the key this handler registers under and as the prefix of the wake lock tag.
     */
    private static final String PROTOCOL = "com.gallaria.localNotification";
    /**
     * Appended to the package name to form the preferences key, for example
     * "com.example.app:alarms".
     */
    private static final String alarmsKey = ":alarms";

    @Override
    public void Receive_SDKInit(HashMap configuration, Defines.ProtocolCategory protocolCategory) {
        // Only the Supply category gets an init result; other categories get no reply.
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(
                SupplyProtocol.SupplementarySDKEnum.LocalNotificationSupplementarySDKInfo.name(),
                true,
                null
            );
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.LocalNotificationSupplementarySDKInfo.name());
        }
        return null;
    }

    @Override
    public void Receive_LocalNotification_RegisterNotification() {
    }

    @Override
    public void Receive_LocalNotification_ScheduleNotification(int secondFromNow, String title, String content, int identifier, String userInfo) {
        // The identifier becomes the request code, so scheduling again with the same identifier
        // updates that PendingIntent's extras and replaces its pending alarm instead of adding a
        // second one; userInfo is not passed on.
        setAlarm(mCisActivity, secondFromNow, title, content, identifier);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_LocalNotification_HasLocalNotificationPermission() {
        return null;
    }

    @Override
    public void Receive_LocalNotification_CleanAllNotifications() {
        // Both calls return at once while no activity has been captured.
        cancelAllAlarms(mCisActivity);
        clearShowingNotifications(mCisActivity);
    }

    // called when broadcast received
    @Override
    public void onReceive(Context context, Intent intent) {
        CISApplication.LogD(TAG, "java: Broadcast received");
        // A partial wake lock keeps the CPU running while the notification is built and posted.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PROTOCOL + ":CISLocalNotification");
        wakeLock.acquire();

        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("text");
        // 100000 is used only when the broadcast carries no "id" extra.
        int id = intent.getIntExtra("id", 100000);
        showNotification(title, content, id, context);
        wakeLock.release();
        // Removing the id after delivery keeps the stored list limited to alarms still pending.
        removeAlarmId(context, id);
    }

    // call when alarm is received and show a notification
    public void showNotification(String title, String content, int id, Context context) {
        // The main activity's class is known in every process, also in one started only to
        // deliver the alarm, where no activity has been created.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CISApplication.mainActivityClass)
                .putExtra("title", title)
                .putExtra("text", content)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
        // PendingIntent, whose title and text extras are those of the latest notification shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "cis_notify_channelId";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(4)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // is allowed, so this runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "cis_notify_channel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The alarm identifier is the notification id, so a later notification with the same
        // identifier replaces the one on screen.
        notificationManager.notify(id, builder.build());
    }

    public static void setAlarm(Context context, int secondFromNow, String title, String content, int identifier) {
        if (context == null) {
            return;
        }
        CISApplication.LogD(TAG, "java: setAlarm from native delay: " + secondFromNow + "s, title: " + title + ", content: " + content);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, identifier,
                new Intent(context, CISLocalNotification.class).putExtra("title", title).putExtra("text", content).putExtra("id", identifier),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Multiplying by 1000L keeps the math in long, so 3600 seconds becomes 3,600,000 ms added
        // to wall-clock now without int overflow; RTC_WAKEUP wakes the device, and the system may
        // deliver a set() alarm later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondFromNow * 1000L, pendingIntent);
        CISApplication.LogD(TAG, "java: Alarm set from native");
        // Saved after the alarm is set; saveAlarmId skips an identifier already in the list.
        saveAlarmId(context, identifier);
    }

    public static void clearShowingNotifications(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app is showing, not only those posted here.
        notificationManager.cancelAll();
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, CISLocalNotification.class);
        // With request code 0 and no extras, this matches only a PendingIntent created with
        // identifier 0, and it leaves the stored id list unchanged.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Returns the stored identifiers; a missing key reads as "[]" and gives an empty list, and a
     * parse error is logged and returns the ids read before it.
     */
    private static List<Integer> getAlarmIds(Context context) {
        List<Integer> list = new ArrayList<>();
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getPackageName() + alarmsKey;
            String jsonArray = preferences.getString(key, "[]");
            JSONArray array = new JSONArray(jsonArray);

            for (int i = 0; i < array.length(); i++) {
                list.add(array.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CISApplication.LogD(TAG, "java: getAlarmIds: " + list.toString());

        return list;
    }

    /**
     * Overwrites the whole stored array; apply writes to disk in the background but updates the
     * in-memory preferences at once, so the log below already shows the new value.
     */
    private static void saveAlarmIds(Context context, List<Integer> list) {
        JSONArray arr = new JSONArray(list);
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preference.edit();
        String key = context.getPackageName() + alarmsKey;
        editor.putString(key, arr.toString());
        editor.apply();

        CISApplication.LogD(TAG, "java: saveAlarmIds: " + preference.getString(key, "[]"));
    }

    /**
     * Read, modify, write: adds the id only when absent, so a duplicate leaves the stored list
     * untouched.
     */
    private static void saveAlarmId(Context context, int id) {
        List<Integer> ids = getAlarmIds(context);
        if (!ids.contains(id)) {
            ids.add(id);
            saveAlarmIds(context, ids);
        }
    }

    /**
     * Rebuilds the list without any entry equal to id and saves it even when nothing was removed.
     */
    private static void removeAlarmId(Context context, int id) {
        if (context == null) {
            return;
        }
        List<Integer> ids = getAlarmIds(context);
        List<Integer> newIds = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) != id) {
                newIds.add(ids.get(i));
            }
        }
        saveAlarmIds(context, newIds);
    }

    public static void cancelAllAlarms(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CISLocalNotification.class);
        // getAlarmIds returns a fresh local list, so iterating it is unaffected by cancelAlarmById
        // rewriting the stored ids on each pass.
        for (Integer alarm : getAlarmIds(context)) {
            cancelAlarmById(context, intent, alarm);
        }
    }

    public static void cancelAlarmById(Context context, int id) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CISLocalNotification.class);
        cancelAlarmById(context, intent, id);
    }

    public static void cancelAlarmById(Context context, Intent intent, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so a bare intent with the same component and request
        // code finds the scheduled PendingIntent; FLAG_CANCEL_CURRENT replaces it,
        // AlarmManager.cancel removes the alarm, and pendingIntent.cancel invalidates it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        removeAlarmId(context, id);
    }

    public void onCreate(Application app) {
        CISApplication.LogD(TAG, "java: onCreate(app)");
        // Protocol calls can arrive from here on, before any activity is captured.
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    public void onActivityCreated(Activity cisActivity) {
        CISApplication.LogD(TAG, "java: onActivityCreated(activity)");
        // Becomes the Context for every later schedule and clean call.
        mCisActivity = cisActivity;
    }

    public void onActivityDestroyed(Activity cisActivity) {
    }

    public void onActivityPaused(Activity cisActivity) {
    }

    public void onActivityResumed(Activity cisActivity) {
    }

    public void onActivityStarted(Activity cisActivity) {
    }

    public void onActivityStopped(Activity cisActivity) {
    }
}
