/*
 * Schedules local notifications through AlarmManager and shows each one when its alarm broadcast
 * reaches this receiver. setAlarm puts the title, text and id in the broadcast intent, and records
 * the id in a JSON array kept in default SharedPreferences under the package name plus ":alarms".
 * onReceive posts a notification under that id and removes the id from the list, and
 * cancelAlarmById also removes it. cancelAllAlarms can cancel only ids found in that list. One id
 * serves as the PendingIntent request code, the notification id and the stored list entry.
 */
package com.gallaria.android;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallaria.cisframework.CISApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CISNotifyAlarm extends BroadcastReceiver {
    private static final String sTagAlarms = ":alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU on while the notification is built; it is released
        // before the stored id list is updated.
        PowerManager.WakeLock wl = ((PowerManager) context
                .getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        // 12321231 is used as the notification id when the intent carries no "id" extra.
        int notifyId=intent.getIntExtra("id", 12321231);
        Log.d("[notification]", "Alarm received text:" + text + " title:" + title + " id:" + notifyId);
        CreateLocalNotification(title, text, context, notifyId);
        wl.release();
        removeAlarmId(context, notifyId);
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, CISNotifyAlarm.class);
        // PendingIntent matching ignores extras but uses the request code, so this matches only an
        // alarm set with id 0.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static void setAlarm(Context context, int delay, String title, String text, int id) {
        Log.d("[notification]", "setAlarm from native delay:" + delay + " title:" + title + " text"+ text + " id:" + id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CISNotifyAlarm.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("id", id);

        // Because the id is the request code, each id gets its own PendingIntent. Setting the same
        // id again updates the extras and replaces the earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // delay is in seconds, and the 1000L multiplier makes the product a long, so large delays
        // cannot overflow int: a delay of 3600 fires 3,600,000 ms after now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+delay*1000L, sender);
        Log.d("[notification]", "Alarm set from native");
        saveAlarmId(context, id);
    }

    private NotificationManager mNotificationManager;
    private NotificationManager getNotificationManager(Context context){
        if(null == mNotificationManager){
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    private void CreateLocalNotification(String title, String text, Context context, int notifyId){
        NotificationManager notificationManager = getNotificationManager(context);
        // Notification channels exist from API 26 on; creating a channel whose id already exists
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelID = "cis_notify_channel";
            String channelName = "cis_notification";
            NotificationChannel channel = new NotificationChannel(channelID
                    , channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        int smallResIcon = context.getApplicationInfo().icon;
        // This channel id has to match channelID above, or the notification has no channel on API
        // 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "cis_notify_channel");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setSmallIcon(smallResIcon);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM).setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // Tapping the notification brings the app's main activity forward and passes the title and
        // text as extras.
        Intent intent = new Intent(context, CISApplication.mainActivityClass)
                .putExtra("title", title)
                .putExtra("text", text);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // so tapping any of them delivers the extras of the one posted last.
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingintent);
        Log.d("[notification]", "display notification ID:" + notifyId);
        notificationManager.notify(notifyId, builder.build());
    }

    public static void ClearShowingNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications already shown but leaves scheduled alarms in place.
        notificationManager.cancelAll();
    }


    public static void cancelAllAlarms(Context context) {
        // An intent without extras is enough, because only the request code (the alarm id)
        // distinguishes the PendingIntents.
        Intent intent = new Intent(context, CISNotifyAlarm.class);
        List<Integer> alarmIds = getAlarmIds(context);
        for (int alarmId : alarmIds) {
            cancelAlarmById(context, intent, alarmId);
        }
    }

    public static void cancelAlarmById(Context context, int id) {
        cancelAlarmById(context, new Intent(context, CISNotifyAlarm.class), id);
    }

    public static void cancelAlarmById(Context context, Intent intent, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm, then the PendingIntent, then drops the id from the stored list; an id
        // with no pending alarm is still removed from the list.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);
        sender.cancel();
        removeAlarmId(context, id);
    }

    private static void saveAlarmId(Context context, int id) {
        List<Integer> alarmIds = getAlarmIds(context);
        // Duplicate ids are skipped, so each id appears in the list only once.
        if (alarmIds.contains(id)) {
            return;
        }

        alarmIds.add(id);
        saveIdsInPreferences(context, alarmIds);
    }

    private static void removeAlarmId(Context context, int id) {
        List<Integer> alarmIds = getAlarmIds(context);
        for (int i = 0; i < alarmIds.size(); i++) {
            // The Integer is unboxed, so values are compared, not references; since ids are
            // unique, at most one entry matches.
            if (alarmIds.get(i) == id) {
                alarmIds.remove(i);
            }
        }
        saveIdsInPreferences(context, alarmIds);
    }

    private static List<Integer> getAlarmIds(Context context) {
        List<Integer> ids = new ArrayList<Integer>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as "[]" and gives an empty list. If parsing fails, the ids read
            // before the failure are returned, or none if the array itself cannot be parsed.
            JSONArray json = new JSONArray(prefs.getString(context.getPackageName() + sTagAlarms, "[]"));
            for (int i = 0; i < json.length(); ++i) {
                ids.add(json.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    private static void saveIdsInPreferences(Context context, List<Integer> alarmIds) {
        JSONArray array = new JSONArray();
        for (int id : alarmIds) {
            array.put(id);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getPackageName() + sTagAlarms, array.toString());
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next getAlarmIds call sees the new list.
        editor.apply();

        Log.d("[notification]", prefs.getString(context.getPackageName() + sTagAlarms, "[]"));
    }
}
