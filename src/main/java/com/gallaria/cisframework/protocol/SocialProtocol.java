/*
 * Each social SDK registers a handler under its own protocol name; the dispatcher then sends that
 * name's messages to one shared SocialProtocol instance, which looks the handler up again by
 * msg.Protocol and unpacks the message's properties into typed arguments. Replies to calls are
 * built with the Ret_ helpers, one-way results go out with the Send_ helpers, and the self-check
 * helpers forward to CISUnitTest.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines.ProtocolCategory;

import java.util.HashMap;

/**
 * A single receiver is shared by every registered social protocol, as in LoginProtocol. Handlers
 * are kept by protocol name; results go out under PROTOCOL.
 */
public final class SocialProtocol implements CISApiProtocol {
    private static SocialProtocol instance;

    /**
     * Not final: every outgoing social message carries this name, whichever SDK sent it.
     */
    public static String PROTOCOL = "com.gallaria.social";

    /**
     * Becomes the middle part of each CISUnitTest record key.
     */
    private static final String UNIT_TEST_CATEGORY = "Social";

    /**
     * Created lazily on first registration, so every social protocol in the dispatcher maps to
     * this same receiver.
     */
    private static SocialProtocol GetInstance() {
        if (instance == null) {
            instance = new SocialProtocol();
        }
        return instance;
    }

    //region Definitions

    public enum CISSocialType {
        /**
         * Travels as its code 0, via getValue and the dispatcher's enum adapter.
         */
        Facebook(0),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISSocialType(int value) {
            this.value = value;
        }

        public static CISSocialType fromInteger(int value) {
            switch (value) {
                case 0:
                    return Facebook;
                default: {
                    return null;
                }
            }
        }
    }

    public enum CISShareType {
        Image(0),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISShareType(int value) {
            this.value = value;
        }

        public static CISShareType fromInteger(int value) {
            switch (value) {
                case 0:
                    return Image;
                default: {
                    return null;
                }
            }
        }
    }

    public enum CISSocialRetCode {
        /**
         * Codes start at 1, so 0 reads back as null.
         */
        Failed(1),
        Cancel(2),
        AppNotInstalled(3),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISSocialRetCode(int value) {
            this.value = value;
        }

        public static CISSocialRetCode fromInteger(int value) {
            switch (value) {
                case 1:
                    return Failed;
                case 2:
                    return Cancel;
                case 3:
                    return AppNotInstalled;
                default: {
                    return null;
                }
            }
        }
    }

    public enum SocialSDKEnum {
        FacebookSocialSDKInfo(0),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        SocialSDKEnum(int value) {
            this.value = value;
        }

        public static SocialSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return FacebookSocialSDKInfo;
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Read from the "content" object by field name, e.g. {"imagePath": "..."}; a missing field
     * stays null.
     */
    public static class CISShareContent {
        public String imagePath;
    }

    /**
     * The methods returning CISApiMessage answer synchronous calls and can build their reply with
     * the Ret_ helpers; the others handle one-way messages.
     */
    public interface ISocialProtocol {
        void Receive_SDKInit(HashMap data, ProtocolCategory type);

        CISApiMessage Receive_GetSDKId(ProtocolCategory type);

        void Receive_ShareContent(CISSocialType type, CISShareType shareType, CISShareContent content);

        CISApiMessage Receive_GetSupportedShareTypes(CISSocialType socialType);

        CISApiMessage Receive_GetSupportedSocialTypes();
    }

    //endregion

    private static HashMap<String, ISocialProtocol> SDKProtocolDict = new HashMap<>();

    /**
     * A second registration under the same name replaces the handler, and the dispatcher's
     * category set keeps the name once.
     */
    public static void RegisterProtocol(String protocol, ISocialProtocol obj) {
        SDKProtocolDict.put(protocol, obj);
        CISApplication.Log("CIS", "Social regist:" + obj);
        CISApiDispatcher.RegistReceiver(protocol, GetInstance(), new ProtocolCategory[]{ProtocolCategory.Social});
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
        // Any exception, from a property that does not convert to a protocol with no handler (a
        // null lookup), is logged under the protocol name and the message dropped.
        try {
            switch (method) {
                case "SDKInit_Social": {
                    // Numbers in the map read back as Long or Double, e.g. {"level":3,"rate":0.5}
                    // gives 3L and 0.5.
                    HashMap data = msg.getProperty("data", HashMap.class);
                    // A missing category reads as 0, which is IAP.
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, type);
                }
                break;
                case "ShareContent": {
                    // Enums come as integer codes, e.g. {"type":0,"shareType":0} gives Facebook
                    // and Image; an unknown or missing code reaches the handler as null.
                    CISSocialType type = msg.getProperty("type", CISSocialType.class);
                    CISShareType shareType = msg.getProperty("shareType", CISShareType.class);
                    CISShareContent content = msg.getProperty("content", CISShareContent.class);
                    SDKProtocolDict.get(msg.Protocol).Receive_ShareContent(type, shareType, content);
                }
                break;
            }
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        // The handler's reply is returned as is; Dispatch then stamps the call's MessageId on it.
        try {
            switch (method) {
                case "GetSDKId": {
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(type);
                }
                case "GetSupportedShareTypes": {
                    CISSocialType socialType = msg.getProperty("socialType", CISSocialType.class);
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSupportedShareTypes(socialType);
                }
                case "GetSupportedSocialTypes": {
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSupportedSocialTypes();
                }
            }
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
        // Reached by an unknown method or a caught exception, so native gets a null reply.
        return null;
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");

        // sdkId and extra are left out when null, while success is always sent.
        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }

        msg.putProperty("success", success);

        if (extra != null) {
            msg.putProperty("extra", extra);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_ShareContentResult(APIResult result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ShareContentResult");
        // Gson omits null fields, so a success carries success and data, and a failure carries
        // success false and an error with code, msg and subCode.
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        // MessageId is left unset here, since Dispatch copies it from the call.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    public static CISApiMessage Ret_GetSupportedShareTypesRet(APIResult<CISShareType[]> data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        // The enum array goes out as codes: APIResult.Success(new CISShareType[]{Image}) gives
        // {"success":true,"data":[0]}.
        msg.putProperty("data", data);
        return msg;
    }

    public static CISApiMessage Ret_GetSupportedSocialTypesRet(APIResult<CISSocialType[]> data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }

    //region Self-check actions, kept by CISUnitTest under the Social category

    public static void InitUnitTest(String protocol) {
        // Only logs; records appear when an action is awoken or triggered.
        CISApplication.LogD("CISSocial", "unit test: " + protocol);
    }

    public static void AwakeAction(String protocol, String action) {
        // The argument order differs from CISUnitTest's: protocol "p" and action "Share" become
        // action, protocol and "Social", keyed "p/Social/Share".
        CISUnitTest.InitAndAwakeAction(action, protocol, UNIT_TEST_CATEGORY);
    }

    public static void TriggerAction(String protocol, String action) {
        CISUnitTest.TriggerAction(action, protocol, UNIT_TEST_CATEGORY);
    }

    public static void TriggerAction(String protocol, String action, APIError error) {
        // A non-null error marks the action Failed with that error; the overload without one marks
        // it Succeeded.
        CISUnitTest.TriggerAction(action, protocol, UNIT_TEST_CATEGORY, error);
    }

    //endregion
}
