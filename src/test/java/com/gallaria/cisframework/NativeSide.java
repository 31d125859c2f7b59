/*
 * Installed as CISActivity's native proxy, it keeps each JSON string delivered through OnMessage
 * as a parsed object in arrival order. Its static helpers build the native message envelope and
 * feed it to the dispatcher's one-way or call entry point.
 */
package com.gallaria.cisframework;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Unity side in tests: records what Java sends to native, and builds native's messages.
 */
public class NativeSide implements CISNativeInterface {
    /**
     * Kept in arrival order, so last can find the newest message by searching from the end.
     */
    public final List<JsonObject> received = new ArrayList<>();

    public static NativeSide install() {
        NativeSide side = new NativeSide();
        CISActivity.SetNativeProxy(side);
        return side;
    }

    @Override
    public void OnMessage(String json) {
        received.add(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Returns the newest message with the given Method, or null; every recorded message must have
     * a Method string.
     */
    public JsonObject last(String method) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).get("Method").getAsString().equals(method))
                return received.get(i);
        }
        return null;
    }

    /**
     * Properties is pasted in raw and the names are not escaped; e.g. ("p","M",1,"{}") gives
     * {"Protocol":"p","Method":"M","MessageId":1,"Properties":{}}.
     */
    public static String message(String protocol, String method, long id, String properties) {
        return "{\"Protocol\":\"" + protocol + "\",\"Method\":\"" + method + "\",\"MessageId\":" + id
                + ",\"Properties\":" + properties + "}";
    }

    public static void send(String protocol, String method, long id, String properties) {
        CISApiDispatcher.OnNativeMessage(message(protocol, method, id, properties));
    }

    public static JsonObject call(String protocol, String method, long id, String properties) {
        String reply = CISApiDispatcher.OnNativeMessageCall(message(protocol, method, id, properties));
        // A null reply stays null so that tests can assert that no answer was given.
        return reply == null ? null : JsonParser.parseString(reply).getAsJsonObject();
    }
}
