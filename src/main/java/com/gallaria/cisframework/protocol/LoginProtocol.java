/*
 * Routes login messages between the CIS dispatcher and per-SDK login handlers, and builds the
 * messages those handlers send back. Each handler is stored under a protocol name in a shared
 * static map. The single LoginProtocol instance is registered with CISApiDispatcher as the
 * Login-category receiver for that name. One-way messages arrive in processMessage and
 * request-reply calls arrive in processMessageCall. Both look up the handler by the message's
 * Protocol, handle core methods directly, then pass the message down a fixed chain of helpers
 * chosen by the extension interfaces the handler implements. Static Send_ methods push results and
 * events out through CISApiDispatcher.SendMessage, while Ret_ methods build "ret" messages that
 * handlers return from call methods.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines.ProtocolCategory;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class LoginProtocol implements CISApiProtocol {
    /**
     * Created lazily by GetInstance and reused afterwards, so every registered protocol name
     * shares this one receiver; per-SDK state lives only in SDKProtocolDict, not here.
     */
    private static LoginProtocol instance;

    /**
     * Protocol name stamped on every message the Send_ and Ret_ helpers build; incoming messages
     * carry their own Protocol, and that value, not this one, selects the handler.
     */
    public static String PROTOCOL = "com.gallaria.login";

    /**
     * The first call creates the instance, and in this class the only caller is RegisterProtocol,
     * so the instance exists once any handler is registered.
     */
    private static LoginProtocol GetInstance() {
        if (instance == null) {
            instance = new LoginProtocol();
        }
        return instance;
    }

    //region Definitions

    public enum CISLoginRetCode {
        /**
         * Codes are not contiguous, so getValue returns exactly the number given here, and
         * fromInteger below must be extended by hand whenever a constant is added.
         */
        Success(0),
        SDK_AUTH_FAILED(8401),
        SDK_LOCAL_TIME_MODIFIED(8402),
        SDK_USER_CANCEL(84011),
        SDK_APP_NOT_INSTALLED(84013),
        SDK_INVALID_VER(84014),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISLoginRetCode(int value) {
            this.value = value;
        }

        /**
         * Matches the code exactly, so 84011 gives SDK_USER_CANCEL, while a code with no constant,
         * such as 1, returns null and callers must check for it.
         */
        public static CISLoginRetCode fromInteger(int value) {
            switch (value) {
                case 0:
                    return Success;
                case 8401:
                    return SDK_AUTH_FAILED;
                case 8402:
                    return SDK_LOCAL_TIME_MODIFIED;
                case 84011:
                    return SDK_USER_CANCEL;
                case 84013:
                    return SDK_APP_NOT_INSTALLED;
                case 84014:
                    return SDK_INVALID_VER;
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Kind of anti-addiction notice carried in CISAntiAddictionMsg.type.
     */
    public enum CISAntiAddictionMsgType {
        Tips(0),
        Exit(1),
        Unknown(2),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISAntiAddictionMsgType(int value) {
            this.value = value;
        }

        /**
         * Accepts only 0, 1 and 2; any other value, for example 3 or -1, returns null rather than
         * Unknown.
         */
        public static CISAntiAddictionMsgType fromInteger(int value) {
            switch (value) {
                case 0:
                    return Tips;
                case 1:
                    return Exit;
                case 2:
                    return Unknown;
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Identifies the login SDK, for example in CISAntiAddictionMsg.sdk; values run from 0 to 29
     * with no constant for 28.
     */
    public enum LoginSDKEnum {
        DummyLoginSDKInfo(0),
        HuaWeiLoginSDKInfo(1),
        DouYuLoginSDKInfo(2),
        WeChatLoginSDKInfo(3),
        YiJieLoginSDKInfo(4),
        SMSLoginSDKInfo(5),
        MsdkLoginSDKInfo(6),
        DeviceLoginSDKInfo(7),
        FacebookLoginSDKInfo(8),
        YsdkLoginSDKInfo(9),
        OppoOLLoginSDKInfo(10),
        XiaoMiLoginSDKInfo(11),
        UCOLLoginSDKInfo(12),
        BilibiliLoginSDKInfo(13),
        MeiZuOLLoginSDKInfo(14),
        M4399OLLoginSDKInfo(15),
        VivoOLLoginSDKInfo(16),
        ToutiaoLoginSDKInfo(17),
        GoogleLoginSDKInfo(18),
        GuoPanLoginSDKInfo(19),
        WeGameLoginSDKInfo(20),
        SteamLoginSDKInfo(21),
        AppleLoginSDKInfo(22),
        UsernameLoginSDKInfo(23),
        QQLoginSDKInfo(24),
        TapTapLoginSDKInfo(25),
        RocketCNLoginSDKInfo(26),
        KwaiLoginSDKInfo(27),
        UCLoginSDKInfo(29),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        LoginSDKEnum(int value) {
            this.value = value;
        }

        /**
         * Mirrors the constructor values one by one, so fromInteger(28) and any value outside 0 to
         * 29 return null.
         */
        public static LoginSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return DummyLoginSDKInfo;
                case 1:
                    return HuaWeiLoginSDKInfo;
                case 2:
                    return DouYuLoginSDKInfo;
                case 3:
                    return WeChatLoginSDKInfo;
                case 4:
                    return YiJieLoginSDKInfo;
                case 5:
                    return SMSLoginSDKInfo;
                case 6:
                    return MsdkLoginSDKInfo;
                case 7:
                    return DeviceLoginSDKInfo;
                case 8:
                    return FacebookLoginSDKInfo;
                case 9:
                    return YsdkLoginSDKInfo;
                case 10:
                    return OppoOLLoginSDKInfo;
                case 11:
                    return XiaoMiLoginSDKInfo;
                case 12:
                    return UCOLLoginSDKInfo;
                case 13:
                    return BilibiliLoginSDKInfo;
                case 14:
                    return MeiZuOLLoginSDKInfo;
                case 15:
                    return M4399OLLoginSDKInfo;
                case 16:
                    return VivoOLLoginSDKInfo;
                case 17:
                    return ToutiaoLoginSDKInfo;
                case 18:
                    return GoogleLoginSDKInfo;
                case 19:
                    return GuoPanLoginSDKInfo;
                case 20:
                    return WeGameLoginSDKInfo;
                case 21:
                    return SteamLoginSDKInfo;
                case 22:
                    return AppleLoginSDKInfo;
                case 23:
                    return UsernameLoginSDKInfo;
                case 24:
                    return QQLoginSDKInfo;
                case 25:
                    return TapTapLoginSDKInfo;
                case 26:
                    return RocketCNLoginSDKInfo;
                case 27:
                    return KwaiLoginSDKInfo;
                case 29:
                    return UCLoginSDKInfo;
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * User data produced by a successful login; it travels in LoginRequestResult, in
     * SDKEventSwitch and in the "ret" replies for GetLoginUserData and GetAutoLoginUserData.
     */
    public static class CISLoginUserData {
        public String token;
        public String userid;
        public String ptype;
        public String email;
        public String provider;
        public String username;
        /**
         * Untyped map, so its keys and value types are whatever the sending handler puts in it.
         */
        public HashMap extra;
    }

    /**
     * Payload of Send_AntiAddictionMessage, pairing the SDK that raised the notice with its type
     * and text.
     */
    public static class CISAntiAddictionMsg {
        public LoginSDKEnum sdk;
        public CISAntiAddictionMsgType type;
        public String title;
        public String content;
        public HashMap extra;
    }

    /**
     * Base contract every registered handler implements; processMessage routes SDKInit_Login,
     * Logout and LoginRequest to it, and processMessageCall routes GetSDKId.
     */
    public interface ILoginProtocol {
        void Receive_SDKInit(HashMap data, ProtocolCategory type);

        /**
         * The returned message goes back to the caller unchanged; Ret_GetSDKIdRet builds one in
         * the expected "ret" shape.
         */
        CISApiMessage Receive_GetSDKId(ProtocolCategory type);

        void Receive_LoginRequest(HashMap extra);

        void Receive_Logout();
    }

    /**
     * Handlers implementing this receive SetSDKConfig through Dispatch_ISDKConfigProtocol and
     * answer GetSDKConfig through DispatchCall_ISDKConfigProtocol.
     */
    public interface ISDKConfigProtocol extends ILoginProtocol {
        void Receive_SetSDKConfig(HashMap<String, String> config);

        CISApiMessage Receive_GetSDKConfig(String key);
    }

    /**
     * Adds ReportUserInfo and NotifyUserAgreed as one-way messages and GetLoginUserData as a call
     * answered with a message such as Ret_GetLoginUserDataRet builds.
     */
    public interface ILoginExtProtocol extends ILoginProtocol {
        void Receive_NotifyUserAgreed();

        void Receive_ReportUserInfo(HashMap info);

        CISApiMessage Receive_GetLoginUserData(HashMap extra);
    }

    /**
     * Real-name status reported back to the sender in Send_GetRealNameUserInfoResult.
     */
    public static class RealNameUserInfo {
        public String userid;
        public boolean isAdult;
        public boolean isVerified;
        public int age;
        public int playerDuration;
        public HashMap extra;
    }

    /**
     * All three methods return nothing, so answers leave as separate messages;
     * Send_GetRealNameUserInfoResult and Send_RequestRealNameVerifyRet build such messages.
     */
    public interface IRealNameExtProtocol extends ILoginProtocol {
        void Receive_RequestRealNameVerify();

        void Receive_AntiAddictionConfirm(HashMap extra);

        void Receive_GetRealNameUserInfo();
    }

    /**
     * Adds the GetAutoLoginUserData call, answered with a message such as
     * Ret_GetAutoLoginUserDataRet builds.
     */
    public interface IAutoLoginExtProtocol extends ILoginProtocol {
        CISApiMessage Receive_GetAutoLoginUserData(HashMap extra);
    }

    /**
     * Adds no methods beyond ILoginProtocol.
     */
    public interface ISDKEventExtProtocol extends ILoginProtocol {
    }

    //endregion

    //region Logger
    public void Log(String message) {
        // Writes at debug level under the fixed tag CISLogin.
        Log.d("CISLogin", message);
    }
    //endregion

    //region SDK相关接口

    private static HashMap<String, ILoginProtocol> SDKProtocolDict = new HashMap<>();

    /**
     * Stores the handler and subscribes the shared receiver for this protocol name in the Login
     * category; registering the same name again replaces the earlier handler in the map, because
     * HashMap.put overwrites.
     */
    public static void RegisterProtocol(String protocol, ILoginProtocol obj) {
        SDKProtocolDict.put(protocol, obj);
        CISApplication.Log("CIS", "Login regist:" + obj);
        CISApiDispatcher.RegistReceiver(protocol, GetInstance(), new ProtocolCategory[]{ProtocolCategory.Login});
    }

    /**
     * The three core methods run first; with no return in the switch, every method, core ones
     * included, then goes on to Dispatch_Message. A missing handler makes a core case throw, and
     * that exception, like a bad property, is caught and logged under msg.Protocol, so nothing
     * reaches the dispatcher.
     */
    @Override
    public void processMessage(String method, CISApiMessage msg) {
        try {
            switch (method) {
                case "SDKInit_Login": {
                    HashMap data = msg.getProperty("data", HashMap.class);
                    // The category arrives as an integer property and is converted to
                    // ProtocolCategory before it reaches the handler.
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, type);
                }
                break;
                case "Logout": {
                    SDKProtocolDict.get(msg.Protocol).Receive_Logout();
                }
                break;
                case "LoginRequest": {
                    HashMap extra = msg.getProperty("extra", HashMap.class);
                    SDKProtocolDict.get(msg.Protocol).Receive_LoginRequest(extra);
                }
            }

            Dispatch_Message(method, msg);
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    /**
     * GetSDKId is answered directly by the base handler; every other method goes to
     * Dispatch_MessageCall. The caller gets null when no helper produces a reply and also after a
     * caught exception, so null covers both unknown methods and failures.
     */
    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        try {
            switch (method) {
                case "GetSDKId": {
                    ProtocolCategory type = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(type);
                }
            }

            return Dispatch_MessageCall(method, msg);
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only success is always present; sdkId and extra are added when non-null, so
     * Send_SDKInitResult(null, true, null) sends SDKInitResult carrying just success=true.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");

        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }

        msg.putProperty("success", success);

        if (extra != null) {
            msg.putProperty("extra", extra);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_LoginRequestResult(APIResult<CISLoginUserData> data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "LoginRequestResult");
        // Unlike most senders here, data is put without a null check.
        msg.putProperty("data", data);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reply to GetSDKId; a null id leaves the id property out entirely.
     */
    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    /**
     * Returns false right away when no handler is registered for msg.Protocol. Helpers are tried
     * in a fixed order: config, login extension, real name, SDK event, auto login. Each returns
     * false when the handler lacks its interface, and a false result moves the message on to the
     * next helper. Method names do not repeat across the helpers, so at most one of them acts on a
     * given method.
     */
    public boolean Dispatch_Message(String method, CISApiMessage msg) {
        ILoginProtocol handler = SDKProtocolDict.get(msg.Protocol);
        if (handler == null) {
            return false;
        }

        boolean isSuccessDispatch = Dispatch_ISDKConfigProtocol(handler, msg);
        if (!isSuccessDispatch) {
            isSuccessDispatch = Dispatch_ILoginExtProtocol(handler, msg);
        }
        if (!isSuccessDispatch) {
            isSuccessDispatch = Dispatch_IRealNameExtProtocol(handler, msg);
        }
        if (!isSuccessDispatch) {
            isSuccessDispatch = Dispatch_ISDKEventExtProtocol(handler, msg);
        }
        if (!isSuccessDispatch) {
            isSuccessDispatch = Dispatch_IAutoLoginExtProtocol(handler, msg);
        }

        return isSuccessDispatch;
    }

    /**
     * Same order as Dispatch_Message, but the first non-null reply wins and ends the chain; null
     * means no handler or no helper recognised the method.
     */
    public CISApiMessage Dispatch_MessageCall(String method, CISApiMessage msg) {
        ILoginProtocol handler = SDKProtocolDict.get(msg.Protocol);
        if (handler == null) {
            return null;
        }

        CISApiMessage result = DispatchCall_ISDKConfigProtocol(handler, msg);
        if (result == null) {
            result = DispatchCall_ILoginExtProtocol(handler, msg);
        }
        if (result == null) {
            result = DispatchCall_IRealNameExtProtocol(handler, msg);
        }
        if (result == null) {
            result = DispatchCall_ISDKEventExtProtocol(handler, msg);
        }
        if (result == null) {
            result = DispatchCall_IAutoLoginExtProtocol(handler, msg);
        }

        return result;
    }
    //endregion

    //region 设置相关监听方法
    public static CISApiMessage Ret_GetSDKConfigRet(String value) {
        // Reply to GetSDKConfig; a null value leaves the value property out rather than sending an
        // empty string.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if (value != null) {
            msg.putProperty("value", value);
        }
        return msg;
    }

    /**
     * Acts on SetSDKConfig for handlers implementing ISDKConfigProtocol; returns false when the
     * handler lacks the interface.
     */
    private static boolean Dispatch_ISDKConfigProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISDKConfigProtocol)) {
            return false;
        }

        ISDKConfigProtocol handler = (ISDKConfigProtocol) target;

        switch (msg.Method) {
            case "SetSDKConfig": {
                // The TypeToken keeps the String-to-String type arguments, which HashMap.class
                // would lose, so the config map is read with its element types.
                HashMap<String, String> data = msg.getProperty("config", new TypeToken<HashMap<String, String>>() {
                }.getType());
                handler.Receive_SetSDKConfig(data);
            }
            break;
        }

        return false;
    }

    /**
     * Answers GetSDKConfig by reading the string property "key" and returning the handler's reply
     * as is.
     */
    private static CISApiMessage DispatchCall_ISDKConfigProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISDKConfigProtocol)) {
            return null;
        }

        ISDKConfigProtocol handler = (ISDKConfigProtocol) target;

        switch (msg.Method) {
            case "GetSDKConfig": {
                String key = msg.getPropertyString("key");
                return handler.Receive_GetSDKConfig(key);
            }
        }

        return null;
    }

    //endregion

    //region 账号相关接口

    public static CISApiMessage Ret_GetLoginUserDataRet(APIResult<CISLoginUserData> data) {
        // Reply to GetLoginUserData; data is put even when null.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }

    /**
     * ReportUserInfo passes the "info" map; NotifyUserAgreed carries no payload.
     */
    private static boolean Dispatch_ILoginExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ILoginExtProtocol)) {
            return false;
        }

        ILoginExtProtocol handler = (ILoginExtProtocol) target;

        switch (msg.Method) {
            case "ReportUserInfo": {
                HashMap info = msg.getProperty("info", HashMap.class);
                handler.Receive_ReportUserInfo(info);
            }
            break;
            case "NotifyUserAgreed": {
                handler.Receive_NotifyUserAgreed();
            }
            break;
        }

        return false;
    }

    private static CISApiMessage DispatchCall_ILoginExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ILoginExtProtocol)) {
            return null;
        }

        ILoginExtProtocol handler = (ILoginExtProtocol) target;

        switch (msg.Method) {
            case "GetLoginUserData": {
                // Reads the property "data", whereas GetAutoLoginUserData reads "extra", so
                // senders must use the key that matches each method.
                HashMap extra = msg.getProperty("data", HashMap.class);
                return handler.Receive_GetLoginUserData(extra);
            }
        }

        return null;
    }

    //endregion

    //region 实名信息相关接口

    public static void Send_GetRealNameUserInfoResult(APIResult<RealNameUserInfo> data) {
        // Result goes under "result" with no null check, unlike Send_RequestRealNameVerifyRet.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetRealNameUserInfoResult");
        msg.putProperty("result", data);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * A null result omits the "result" property, so the message then signals only that the verify
     * step finished.
     */
    public static void Send_RequestRealNameVerifyRet(APIResult data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "RequestRealNameVerifyRet");

        if (data != null) {
            msg.putProperty("result", data);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Notice goes under "msg" and is omitted when null.
     */
    public static void Send_AntiAddictionMessage(CISAntiAddictionMsg data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "AntiAddictionMessage");

        if (data != null) {
            msg.putProperty("msg", data);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * RequestRealNameVerify and GetRealNameUserInfo carry no payload; AntiAddictionConfirm passes
     * the map stored under "data".
     */
    private static boolean Dispatch_IRealNameExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof IRealNameExtProtocol)) {
            return false;
        }

        IRealNameExtProtocol handler = (IRealNameExtProtocol) target;

        switch (msg.Method) {
            case "RequestRealNameVerify": {
                handler.Receive_RequestRealNameVerify();
            }
            break;
            case "AntiAddictionConfirm": {
                HashMap extra = msg.getProperty("data", HashMap.class);
                handler.Receive_AntiAddictionConfirm(extra);
            }
            break;
            case "GetRealNameUserInfo": {
                handler.Receive_GetRealNameUserInfo();
            }
        }

        return false;
    }

    private static CISApiMessage DispatchCall_IRealNameExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof IRealNameExtProtocol)) {
            return null;
        }

        IRealNameExtProtocol handler = (IRealNameExtProtocol) target;

        switch (msg.Method) {

        }

        return null;
    }

    //endregion

    //region SDK事件接口

    public static void Send_SDKEventLogout(HashMap extra) {
        // SDK-side logout event; extra goes under "sdkextra" only when non-null.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKEventLogout");

        if (extra != null) {
            msg.putProperty("sdkextra", extra);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * SDK account-switch event; user data goes under "data" and extra under "sdkextra", each only
     * when non-null.
     */
    public static void Send_SDKEventSwitch(CISLoginUserData userdata, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKEventSwitch");

        if (userdata != null) {
            msg.putProperty("data", userdata);
        }

        if (extra != null) {
            msg.putProperty("sdkextra", extra);
        }

        CISApiDispatcher.SendMessage(msg);
    }

    private static boolean Dispatch_ISDKEventExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISDKEventExtProtocol)) {
            return false;
        }

        ISDKEventExtProtocol handler = (ISDKEventExtProtocol) target;

        switch (msg.Method) {

        }

        return false;
    }

    private static CISApiMessage DispatchCall_ISDKEventExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof ISDKEventExtProtocol)) {
            return null;
        }

        ISDKEventExtProtocol handler = (ISDKEventExtProtocol) target;

        switch (msg.Method) {

        }

        return null;
    }

    //endregion

    //region 自动登陆相关接口

    public static CISApiMessage Ret_GetAutoLoginUserDataRet(APIResult<CISLoginUserData> data) {
        // Reply to GetAutoLoginUserData; data is put even when null.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }

    private static boolean Dispatch_IAutoLoginExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof IAutoLoginExtProtocol)) {
            return false;
        }

        IAutoLoginExtProtocol handler = (IAutoLoginExtProtocol) target;

        switch (msg.Method) {

        }

        return false;
    }

    /**
     * Answers GetAutoLoginUserData with the map stored under "extra", returning the handler's
     * message unchanged.
     */
    private static CISApiMessage DispatchCall_IAutoLoginExtProtocol(ILoginProtocol target, CISApiMessage msg) {
        if (!(target instanceof IAutoLoginExtProtocol)) {
            return null;
        }

        IAutoLoginExtProtocol handler = (IAutoLoginExtProtocol) target;

        switch (msg.Method) {
            case "GetAutoLoginUserData": {
                HashMap extra = msg.getProperty("extra", HashMap.class);
                return handler.Receive_GetAutoLoginUserData(extra);
            }
        }

        return null;
    }

    //endregion
}
