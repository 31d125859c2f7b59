/*
 * Routes supply-category messages from the CIS dispatcher to SDK handlers that are registered per
 * protocol string, and builds the outgoing result and reply messages. RegisterProtocol puts a
 * handler into a shared static map and registers one shared receiver for that protocol, so each
 * later message finds its handler by msg.Protocol. One-way messages pass through processMessage
 * and then Dispatch_Message. Calls that need an answer pass through processMessageCall and
 * Dispatch_MessageCall, which asks the local notification, rating and asset pack groups in that
 * order. Handlers answer with the static Send_ helpers, which push a message, or the Ret_
 * builders, which return a "ret" message.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines.ProtocolCategory;

import java.util.HashMap;

/**
 * A single receiver is shared by every registered supply protocol, as in LoginProtocol. The base
 * methods go to the handler registered under msg.Protocol, then the message is offered to each
 * extension interface it implements.
 */
public final class SupplyProtocol implements CISApiProtocol {
    /**
     * Created lazily by GetInstance and handed to the dispatcher for every registered protocol;
     * the receiver keeps no per-protocol state of its own.
     */
    private static SupplyProtocol instance;

    /**
     * Every message this class builds uses this protocol, whatever protocol the request came in
     * on.
     */
    public static String PROTOCOL = "com.gallaria.supply";

    private static SupplyProtocol GetInstance() {
        if (instance == null) {
            instance = new SupplyProtocol();
        }
        return instance;
    }

    //region Definitions

    public enum SupplementarySDKEnum {
        LocalNotificationSupplementarySDKInfo(0),
        RatingSupplementarySDKInfo(1),
        PADSupplementarySDKInfo(2),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        SupplementarySDKEnum(int value) {
            this.value = value;
        }

        /**
         * Maps a wire integer back to a constant. Anything outside 0 to 2 gives null, so callers
         * must check; for example, 2 yields PADSupplementarySDKInfo and 3 yields null.
         */
        public static SupplementarySDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return LocalNotificationSupplementarySDKInfo;
                case 1:
                    return RatingSupplementarySDKInfo;
                case 2:
                    return PADSupplementarySDKInfo;
                default: {
                    return null;
                }
            }
        }
    }

    public enum RatingPlatform {
        GooglePlay(0),
        Taptap(1),
        AppStore(2),
        Other(3),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        RatingPlatform(int value) {
            this.value = value;
        }

        /**
         * The values 0 to 3 map in declaration order, so 1 gives Taptap, while a negative or
         * larger value gives null.
         */
        public static RatingPlatform fromInteger(int value) {
            switch (value) {
                case 0:
                    return GooglePlay;
                case 1:
                    return Taptap;
                case 2:
                    return AppStore;
                case 3:
                    return Other;
                default: {
                    return null;
                }
            }
        }
    }

    public enum RatingQueryStatus {
        Success(0),
        Failed(1),
        SystemUnavailable(2),
        AppRequired(3),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        RatingQueryStatus(int value) {
            this.value = value;
        }

        /**
         * Reverses getValue, and an unknown value gives null instead of throwing.
         */
        public static RatingQueryStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return Success;
                case 1:
                    return Failed;
                case 2:
                    return SystemUnavailable;
                case 3:
                    return AppRequired;
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * A plain holder with public fields and no checks, sent back inside the APIResult that
     * Ret_PAD_GetAssetLocationRet wraps.
     */
    public static class CISAssetLocation {
        public String path;
        public long offset;
        public long size;
    }

    /**
     * Every registered handler must meet this base contract. The extension interfaces below add
     * optional feature groups, and dispatch finds them with instanceof.
     */
    public interface ISupplyProtocol {
        void Receive_SDKInit(HashMap data, ProtocolCategory type);

        CISApiMessage Receive_GetSDKId(ProtocolCategory type);
    }

    public interface ISupplyLocalNotificationProtocol extends ISupplyProtocol {
        void Receive_LocalNotification_RegisterNotification();

        void Receive_LocalNotification_ScheduleNotification(int secondFromNow, String title, String content, int identifier, String userInfo);

        CISApiMessage Receive_LocalNotification_HasLocalNotificationPermission();

        void Receive_LocalNotification_CleanAllNotifications();
    }

    public interface ISupplyRatingProtocol extends ISupplyProtocol {
        void Receive_Rating_LaunchPlatformRating(String reviewId, RatingPlatform platform);

        void Receive_Rating_LaunchInGameRating();

        CISApiMessage Receive_Rating_IsSupportInGameRating();

        void Receive_Rating_LaunchInGameReview(String reviewId);
    }

    public interface IPADProtocol extends ISupplyProtocol {
        CISApiMessage Receive_PAD_GetAssetLocation(String packName, String assetName);
    }

    //endregion

    private static HashMap<String, ISupplyProtocol> SDKProtocolDict = new HashMap<>();

    /**
     * A second call with the same protocol replaces the earlier handler in the map. The shared
     * receiver is registered with the dispatcher again on each call, under the Supply category
     * only.
     */
    public static void RegisterProtocol(String protocol, ISupplyProtocol obj) {
        SDKProtocolDict.put(protocol, obj);
        CISApplication.Log("CIS", "Supply regist:" + obj);
        CISApiDispatcher.RegistReceiver(protocol, GetInstance(), new ProtocolCategory[]{ProtocolCategory.Supply});
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
        try {
            switch (method) {
                case "SDKInit_Supply": {
                    HashMap data = msg.getProperty("data", HashMap.class);
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    // If no handler is registered under msg.Protocol, get returns null and this
                    // call throws; the catch below logs that instead of letting it reach the
                    // dispatcher.
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, type);
                }
                break;
            }

            // Runs after the switch for every method, SDKInit_Supply included, so the extension
            // handlers also see each one-way message.
            Dispatch_Message(method, msg);
        } catch (Exception e) {
            // The sender's protocol is the log tag and the method name is in the text, so the
            // failing SDK and method can be found in the log.
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        try {
            switch (method) {
                // The base handler answers GetSDKId directly, and it never reaches the extension
                // dispatch.
                case "GetSDKId": {
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(type);
                }
            }

            // Any other method goes to the extension handlers, and null comes back when none of
            // them claims it.
            return Dispatch_MessageCall(method, msg);
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
        // Reached only after an exception, so the caller gets null, the same as for a method that
        // no handler claims.
        return null;
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");

        // A null sdkId or extra is left out of the message instead of being stored as null, so the
        // receiver sees no such key.
        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }

        msg.putProperty("success", success);

        if (extra != null) {
            msg.putProperty("extra", extra);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reply for GetSDKId that handlers return from Receive_GetSDKId; a null id gives a reply with
     * no id property.
     */
    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    public boolean Dispatch_Message(String method, CISApiMessage msg) {
        // With no handler for the protocol, nothing is dispatched and false is returned.
        ISupplyProtocol handler = SDKProtocolDict.get(msg.Protocol);
        if (handler == null) {
            return false;
        }

        // Both one-way group dispatchers switch on msg.Method rather than on the method parameter,
        // and the method names they accept do not overlap.
        boolean isSuccessDispatch = Dispatch_ISupplyLocalNotificationProtocol(handler, msg);
        if (!isSuccessDispatch) {
            isSuccessDispatch = Dispatch_ISupplyRatingProtocol(handler, msg);
        }

        return isSuccessDispatch;
    }

    public CISApiMessage Dispatch_MessageCall(String method, CISApiMessage msg) {
        ISupplyProtocol handler = SDKProtocolDict.get(msg.Protocol);
        if (handler == null) {
            return null;
        }

        // The groups are asked in a fixed order and the first non-null reply wins. A handler may
        // implement several interfaces, but each group answers only its own method name, so at
        // most one of them matches a given call.
        CISApiMessage result = DispatchCall_ISupplyLocalNotificationProtocol(handler, msg);
        if (result == null) {
            result = DispatchCall_ISupplyRatingProtocol(handler, msg);
        }
        if (result == null) {
            result = DispatchCall_IPADProtocol(handler, msg);
        }

        return result;
    }

    //region Local notifications

    private static boolean Dispatch_ISupplyLocalNotificationProtocol(ISupplyProtocol target, CISApiMessage msg) {
        // Handlers that do not implement this feature group are passed over here without an error.
        if (!(target instanceof ISupplyLocalNotificationProtocol)) {
            return false;
        }

        ISupplyLocalNotificationProtocol handler = (ISupplyLocalNotificationProtocol) target;

        switch (msg.Method) {
            case "LocalNotification_RegisterNotification": {
                handler.Receive_LocalNotification_RegisterNotification();
            }
            break;
            case "LocalNotification_ScheduleNotification": {
                // secondFromNow and identifier are read as ints and the other three as strings,
                // then passed in the interface's parameter order.
                handler.Receive_LocalNotification_ScheduleNotification(
                        msg.getPropertyInt("secondFromNow"),
                        msg.getPropertyString("title"),
                        msg.getPropertyString("content"),
                        msg.getPropertyInt("identifier"),
                        msg.getPropertyString("userInfo"));
            }
            break;
            case "LocalNotification_CleanAllNotifications": {
                handler.Receive_LocalNotification_CleanAllNotifications();
            }
            break;
        }

        return false;
    }

    private static CISApiMessage DispatchCall_ISupplyLocalNotificationProtocol(ISupplyProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISupplyLocalNotificationProtocol)) {
            return null;
        }

        ISupplyLocalNotificationProtocol handler = (ISupplyLocalNotificationProtocol) target;

        switch (msg.Method) {
            // The permission query is the only local notification method that returns a value, so
            // it is the only one handled on the call path.
            case "LocalNotification_HasLocalNotificationPermission": {
                return handler.Receive_LocalNotification_HasLocalNotificationPermission();
            }
        }

        return null;
    }

    //endregion

    //region Rating

    public static void Send_Rating_LaunchPlatformRatingRet(RatingQueryStatus status) {
        // The status enum itself is stored as the property, and putProperty decides how it is
        // encoded.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchPlatformRatingRet");
        msg.putProperty("status", status);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_Rating_LaunchInGameRatingRet(RatingQueryStatus status) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchInGameRatingRet");
        msg.putProperty("status", status);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_Rating_LaunchInGameReviewRet(RatingQueryStatus status) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchInGameReviewRet");
        msg.putProperty("status", status);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reply for Rating_IsSupportInGameRating; the handler builds it and it returns through
     * processMessageCall.
     */
    public static CISApiMessage Ret_Rating_IsSupportInGameRatingRet(boolean value) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("value", value);
        return msg;
    }

    private static boolean Dispatch_ISupplyRatingProtocol(ISupplyProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISupplyRatingProtocol)) {
            return false;
        }

        ISupplyRatingProtocol handler = (ISupplyRatingProtocol) target;

        switch (msg.Method) {
            case "Rating_LaunchPlatformRating": {
                // The platform is read directly as a RatingPlatform and does not go through
                // RatingPlatform.fromInteger.
                handler.Receive_Rating_LaunchPlatformRating(
                        msg.getPropertyString("reviewId"),
                        msg.getProperty("platform", RatingPlatform.class));
            }
            break;
            case "Rating_LaunchInGameRating": {
                handler.Receive_Rating_LaunchInGameRating();
            }
            break;
            case "Rating_LaunchInGameReview": {
                handler.Receive_Rating_LaunchInGameReview(msg.getPropertyString("reviewId"));
            }
            break;
        }

        return false;
    }

    private static CISApiMessage DispatchCall_ISupplyRatingProtocol(ISupplyProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISupplyRatingProtocol)) {
            return null;
        }

        ISupplyRatingProtocol handler = (ISupplyRatingProtocol) target;

        switch (msg.Method) {
            case "Rating_IsSupportInGameRating": {
                return handler.Receive_Rating_IsSupportInGameRating();
            }
        }

        return null;
    }

    //endregion

    //region Asset packs

    public static CISApiMessage Ret_PAD_GetAssetLocationRet(APIResult<CISAssetLocation> data) {
        // The whole APIResult goes under a single data key, so a success and a failure come back
        // in the same reply shape.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }

    private static CISApiMessage DispatchCall_IPADProtocol(ISupplyProtocol target, CISApiMessage msg) {
        // Only handlers that implement IPADProtocol answer PAD_GetAssetLocation. This group has no
        // one-way method, so Dispatch_Message never asks it.
        if (!(target instanceof IPADProtocol)) {
            return null;
        }

        IPADProtocol handler = (IPADProtocol) target;

        switch (msg.Method) {
            // The pack and asset names are passed on as read, with no checks, and the handler's
            // reply is returned unchanged.
            case "PAD_GetAssetLocation": {
                return handler.Receive_PAD_GetAssetLocation(
                        msg.getPropertyString("packName"),
                        msg.getPropertyString("assetName"));
            }
        }

        return null;
    }

    //endregion
}
