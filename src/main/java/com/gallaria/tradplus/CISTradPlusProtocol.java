/*
 * Turns dispatcher messages into calls on abstract Receive_ methods and builds the outgoing
 * messages for the TradPlus bridge. processMessage handles one-way actions, and processMessageCall
 * handles request-reply actions, returning the subclass's reply or null. Send_ methods push events
 * and Ret_ methods build replies, all under PROTOCOL. A subclass that overrides processMessage
 * calls this version first to keep these actions.
 */
package com.gallaria.tradplus;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISTradPlusProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Used as the protocol of every message built here and as the key the subclass registers
     * under; it is not final, so reassigning it changes both.
     */
    public static String PROTOCOL = "com.gallaria.tradplus";
    public static final String PROTOCOL_AD = "com.gallaria.admanager";

    public void Log(String str) {
        Log.d("CISTradPlus", str);
    }

    // receiver

    @Override
    public void processMessage(String msgAction, CISApiDispatcher.CISApiMessage msg) {
        // Exceptions from reading properties or from a handler are logged under the message's
        // protocol and swallowed; unknown actions fall through with no effect.
        try {
            switch (msgAction) {
                case "SDKInit":
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;

                case "LoadVideoAd":
                    Receive_LoadVideoAd(msg.getPropertyString("placement"));
                    break;

                case "ShowVideoAd":
                    Receive_ShowVideoAd(msg.getPropertyString("placement"));
                    break;

                case "InitPlacements":
                    // Placements arrive under the videoPlacements key as a String array; the
                    // subclass treats a null or empty array as a request for the default unit
                    // only.
                    Receive_InitPlacements(msg.getProperty("videoPlacements", String[].class));
                    break;
            }
        }
        catch (Exception ex){
            Log.e(msg.Protocol, "ProcessMsg - " + msgAction + "\n " + ex);
            ex.printStackTrace();
        }
    }

    abstract void Receive_SDKInit(HashMap data);

    abstract void Receive_LoadVideoAd(final String placement);

    abstract void Receive_ShowVideoAd(final String placement);

    abstract void Receive_InitPlacements(String[] placements);

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String msgAction, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (msgAction) {
                case "GetSDKId":
                    // The integer category is converted with fromInteger before the call; the
                    // TradPlus subclass ignores it and returns the same id every time.
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));

                case "IsVideoAdReady":
                    return Receive_IsVideoAdReady(msg.getPropertyString("placement"));
            }
        }
        catch (Exception ex){
            Log.e(msg.Protocol, "ProcessMsg - " + msgAction + "\n " + ex);
            ex.printStackTrace();
        }

        // Null is returned for an unknown action or after an exception, so callers must handle a
        // missing reply.
        return null;
    }

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

    abstract CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placement);


    public void Send_SDKInitResult(String id,boolean success,HashMap extra) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        // sdkId and extra are left out when null, so a receiver sees a missing key rather than a
        // null value; success is always present.
        if (id != null) {
            msg.putProperty("sdkId",id);
        }
        msg.putProperty("success",success);
        if (extra != null) {
            msg.putProperty("extra",extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdFinish(boolean success, String placement) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdFinish");
        msg.putProperty("success",success);
        // Placement is left out when null, so the event then carries only success.
        if (placement != null) {
            msg.putProperty("placement", placement);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdLoad(boolean success, String placement) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdLoad");
        msg.putProperty("success",success);
        if (placement != null) {
            msg.putProperty("placement", placement);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdShow(String placement) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdShow");

        if (placement != null) {
            msg.putProperty("placement", placement);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /// Parameters: id:String
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        // Both reply builders use the action name ret and differ only in their properties: id here
        // and ready below. The id is omitted when null.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id",id);
        }
        return msg;
    }

    /// Parameters: ready:Bool
    public CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(boolean ready) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("ready",ready);
        return msg;
    }

}
