package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng's game analytics agent (com.umeng.umsdk:game, which is not served): the
 * members CISUmeng calls, each handed on to MobclickAgent, which does that work.
 */
public class UMGameAgent {
    private static Context s_context;

    public static void init(Context context) {
        s_context = context.getApplicationContext();
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> map) {
        MobclickAgent.onEventObject(context, eventId, map);
    }

    /**
     * A pay goes out as a "pay" event carrying its values.
     */
    public static void pay(double money, String item, int number, double price, int source) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("money", money);
        values.put("item", item);
        values.put("number", number);
        values.put("price", price);
        values.put("source", source);
        MobclickAgent.onEventObject(s_context, "pay", values);
    }

    public static void onProfileSignIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
}
