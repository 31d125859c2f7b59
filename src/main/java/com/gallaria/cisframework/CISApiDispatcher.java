/*
 * Native JSON enters through OnNativeMessage or OnNativeMessageCall, is parsed into a
 * CISApiMessage by one shared Gson, and is handed to the receiver registered for its Protocol;
 * outgoing messages go the other way through SendMessage to the proxy CISActivity holds.
 * Registration fills two static maps, protocol to receiver and category to protocol names, which
 * GetProtocols reads. Dispatch sets a static message context while the handler runs and restores
 * the previous one afterwards. SetNextSendMsgId stashes an id that the next SendMessage consumes.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.Defines.ProtocolCategory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Routes messages between the Unity side and the Java receivers. A message travels as the JSON of
 * CISApiMessage: {"Protocol":..., "Method":..., "MessageId":..., "Properties":{...}}.
 */
public class CISApiDispatcher {
    private static final String TAG = "CISApiDispatcher";

    /**
     * Implemented by each receiver: processMessage takes one-way messages, and processMessageCall
     * returns the reply to a synchronous call or null for none.
     */
    public interface CISApiProtocol {
        void processMessage(String method, CISApiMessage msg);

        CISApiMessage processMessageCall(String method, CISApiMessage msg);
    }

    /**
     * Enums with getValue() travel as that integer code and read back as the constant with it.
     */
    private static final TypeAdapterFactory ENUM_CODES = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            // Anything that is not an enum, or an enum without a public getValue(), gets null so
            // Gson falls back to its own enum adapter, which writes the constant's name.
            if (!raw.isEnum())
                return null;
            final Method getValue;
            try {
                getValue = raw.getMethod("getValue");
            } catch (NoSuchMethodException e) {
                return null;
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    out.value(code(value));
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // A non-integer token makes nextInt throw; a code that no constant carries,
                    // such as 5 for CISSocialType, reads as null rather than failing.
                    int value = in.nextInt();
                    for (Object constant : raw.getEnumConstants()) {
                        if (code(constant) == value)
                            return (T) constant;
                    }
                    return null;
                }

                private int code(Object constant) throws IOException {
                    try {
                        // getValue may return any Number, which intValue truncates; a failing
                        // reflective call surfaces to Gson as an IOException.
                        return ((Number) getValue.invoke(constant)).intValue();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    };

    /**
     * org.json values travel as the JSON they hold.
     */
    private static final JsonSerializer<Object> ORG_JSON = (value, type, context) -> JsonParser.parseString(value.toString());

    /**
     * Whole numbers in untyped maps and lists read back as Long, others as Double.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(ENUM_CODES)
            .registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON).registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * Property values stay a Gson tree and are converted to the requested type only when read;
     * Properties starts empty, so a message that omits it parses with no properties.
     */
    public static class CISApiMessage {
        public String Protocol;
        public String Method;
        public Long MessageId;
        public JsonObject Properties = new JsonObject();

        public static CISApiMessage create(String protocol, String method) {
            return create(protocol, method, null, null);
        }

        /**
         * Keys go through String.valueOf, so a null key becomes the property "null"; a null map
         * adds nothing.
         */
        public static CISApiMessage create(String protocol, String method, Map properties, Long id) {
            CISApiMessage msg = new CISApiMessage();
            msg.Protocol = protocol;
            msg.Method = method;
            msg.MessageId = id;
            if (properties != null) {
                for (Object key : properties.keySet())
                    msg.putProperty(String.valueOf(key), properties.get(key));
            }
            return msg;
        }

        public CISApiMessage putProperty(String name, Object value) {
            // Replaces any property of the same name; a null value becomes JSON null, which the
            // getters treat as absent.
            Properties.add(name, gson.toJsonTree(value));
            return this;
        }

        /**
         * Missing, JSON null and a null Properties all come back as null, which each getter maps
         * to its default.
         */
        private JsonElement property(String name) {
            JsonElement element = Properties == null ? null : Properties.get(name);
            return element == null || element.isJsonNull() ? null : element;
        }

        public <T> T getProperty(String name, Class<T> cls) {
            return getProperty(name, (Type) cls);
        }

        public <T> T getProperty(String name, Type type) {
            JsonElement element = property(name);
            return element == null ? null : gson.<T>fromJson(element, type);
        }

        /**
         * Absent gives 0, so a missing property reads the same as a 0.
         */
        public int getPropertyInt(String name) {
            JsonElement element = property(name);
            return element == null ? 0 : element.getAsInt();
        }

        public double getPropertyDouble(String name) {
            JsonElement element = property(name);
            return element == null ? 0 : element.getAsDouble();
        }

        public boolean getPropertyBool(String name) {
            JsonElement element = property(name);
            return element != null && element.getAsBoolean();
        }

        public String getPropertyString(String name) {
            JsonElement element = property(name);
            return element == null ? null : element.getAsString();
        }

        /**
         * Builds the type ArrayList<cls> so Gson reads each element as cls, e.g. cls CISShareType
         * with [0] gives [Image].
         */
        public <T> List<T> getPropertyArray(String name, Class<T> cls) {
            return getProperty(name, TypeToken.getParameterized(ArrayList.class, cls).getType());
        }
    }

    private static final HashMap<String, CISApiProtocol> s_receivers = new HashMap<>();
    /**
     * Category to protocol names; the LinkedHashSet keeps registration order and drops repeats,
     * and entries stay after their receiver is replaced.
     */
    private static final HashMap<ProtocolCategory, LinkedHashSet<String>> s_categories = new HashMap<>();
    private static CISApiMessage s_msgCtx = null;
    private static Long s_nextSendMsgId = null;

    public static void RegistReceiver(String protocol, CISApiProtocol receiver) {
        RegistReceiver(protocol, receiver, null);
    }

    /**
     * One receiver per protocol name: a later registration replaces the earlier one.
     */
    public static void RegistReceiver(String protocol, CISApiProtocol receiver, ProtocolCategory[] categories) {
        s_receivers.put(protocol, receiver);
        if (categories != null) {
            for (ProtocolCategory category : categories) {
                if (!s_categories.containsKey(category))
                    s_categories.put(category, new LinkedHashSet<String>());
                s_categories.get(category).add(protocol);
            }
        }
    }

    public static List<String> GetProtocols(ProtocolCategory category) {
        LinkedHashSet<String> protocols = s_categories.get(category);
        // Returns a copy in registration order, so callers cannot change the registry; an
        // unregistered category gives an empty list.
        return protocols == null ? new ArrayList<String>() : new ArrayList<String>(protocols);
    }

    /**
     * The message being handled by a native entry point, or null outside one.
     */
    public static CISApiMessage MsgCtx() {
        return s_msgCtx;
    }

    /**
     * Native entry point for a one-way message.
     */
    public static void OnNativeMessage(String json) {
        Dispatch(json, false);
    }

    /**
     * Native entry point for a synchronous call: returns the reply's JSON, carrying the call's
     * MessageId, or null when there is no reply.
     */
    public static String OnNativeMessageCall(String json) {
        // Serialized with the same Gson, so enums in the reply go out as their integer codes.
        CISApiMessage reply = Dispatch(json, true);
        return reply == null ? null : gson.toJson(reply);
    }

    /**
     * Hands the message to the receiver registered under its Protocol, with MsgCtx() returning it
     * meanwhile; a call's reply takes the call's MessageId.
     */
    private static CISApiMessage Dispatch(String json, boolean call) {
        CISApiMessage msg = gson.fromJson(json, CISApiMessage.class);
        CISApiProtocol receiver = s_receivers.get(msg.Protocol);
        if (receiver == null) {
            // An unknown protocol is logged and dropped; for a call this makes the reply null.
            CISApplication.LogE(TAG, "no receiver for protocol " + msg.Protocol + ": " + json);
            return null;
        }
        // Saving the previous context lets a handler dispatch another message inside its own: the
        // inner one sees its message, and the outer one gets its own back after, even when the
        // inner handler throws.
        CISApiMessage prev = s_msgCtx;
        s_msgCtx = msg;
        try {
            if (!call) {
                receiver.processMessage(msg.Method, msg);
                return null;
            }
            CISApiMessage reply = receiver.processMessageCall(msg.Method, msg);
            // The caller matches the reply to the call by this id, so it overwrites whatever id
            // the receiver set; a call sent without an id yields a reply without one.
            if (reply != null)
                reply.MessageId = msg.MessageId;
            return reply;
        } finally {
            s_msgCtx = prev;
        }
    }

    /**
     * The next message sent takes this id, so that it answers the request with that id.
     */
    public static void SetNextSendMsgId(Long id) {
        s_nextSendMsgId = id;
    }

    public static void SendMessage(String protocol, String method, Map properties, Long id) {
        SendMessage(CISApiMessage.create(protocol, method, properties, id));
    }

    public static void SendMessage(CISApiMessage msg) {
        // The stashed id wins over the message's own and is used once: after SetNextSendMsgId(7),
        // the next message goes out with MessageId 7 and the one after keeps its own.
        if (s_nextSendMsgId != null) {
            msg.MessageId = s_nextSendMsgId;
            // Cleared before the proxy check, so a message dropped for lack of a proxy still uses
            // up the id.
            s_nextSendMsgId = null;
        }
        String json = gson.toJson(msg);
        // Read at send time, so messages sent before the proxy is set are only logged and lost.
        CISNativeInterface proxy = CISActivity.s_nativeInterface;
        if (proxy == null) {
            CISApplication.Log(TAG, "no native proxy, message: " + json);
            return;
        }
        proxy.OnMessage(json);
    }
}
