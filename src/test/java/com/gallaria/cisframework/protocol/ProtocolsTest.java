/*
 * Drives LoginProtocol, IAPProtocol, SocialProtocol and SupplyProtocol through NativeSide. Each
 * test registers a handler under a test protocol name and sends native messages. The handler's
 * typed arguments are decoded from Properties and recorded in the shared seen list. Replies sent
 * with Send_ go out under the protocol class's own PROTOCOL name, and Ret_ values come back as
 * call results. Before a Send_, each handler copies the incoming id with SetNextSendMsgId so the
 * reply matches its request.
 */
package com.gallaria.cisframework.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines.ProtocolCategory;
import com.gallaria.cisframework.NativeSide;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list; the
     * handlers are inner classes so they can append to it.
     */
    final List<Object> seen = new ArrayList<>();

    /**
     * Implements two login interfaces, and the test reaches methods of both through one
     * registration.
     */
    class LoginHandler implements LoginProtocol.ISDKConfigProtocol, LoginProtocol.ILoginExtProtocol {
        /**
         * The category integer in the message arrives as a ProtocolCategory, and the appId comes
         * from the data map.
         */
        public void Receive_SDKInit(HashMap data, ProtocolCategory type) { seen.add(type); seen.add(data.get("appId")); }
        /**
         * The enum's name is used, so category 1 gives "login-Login".
         */
        public CISApiMessage Receive_GetSDKId(ProtocolCategory type) { return LoginProtocol.Ret_GetSDKIdRet("login-" + type); }
        public void Receive_LoginRequest(HashMap extra) {
            seen.add(extra.get("scope"));
            LoginProtocol.CISLoginUserData user = new LoginProtocol.CISLoginUserData();
            user.userid = "u1";
            // MsgCtx is the LoginRequest being handled, so its id (2) becomes the result's
            // MessageId.
            CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
            // The test reads Properties.data.data.userid: the APIResult sits under data, and the
            // user sits under the result's own data.
            LoginProtocol.Send_LoginRequestResult(APIResult.Success(user));
        }
        public void Receive_Logout() { seen.add("logout"); }
        /**
         * The JSON number 3 is expected to arrive as the string "3".
         */
        public void Receive_SetSDKConfig(HashMap<String, String> config) { seen.add(config.get("retries")); }
        public CISApiMessage Receive_GetSDKConfig(String key) { return LoginProtocol.Ret_GetSDKConfigRet("value of " + key); }
        public void Receive_NotifyUserAgreed() { seen.add("agreed"); }
        public void Receive_ReportUserInfo(HashMap info) { }
        /**
         * The call passes the map under "data", so extra k=x produces the error message "none x"
         * with code 5, found under data.error.
         */
        public CISApiMessage Receive_GetLoginUserData(HashMap extra) { return LoginProtocol.Ret_GetLoginUserDataRet(APIResult.Error(5, "none " + extra.get("k"))); }
    }

    @Test
    public void loginMessagesReachTheRegisteredHandler() {
        NativeSide side = NativeSide.install();
        LoginProtocol.RegisterProtocol("test.login", new LoginHandler());

        // The method name is SDKInit_Login, not SDKInit.
        NativeSide.send("test.login", "SDKInit_Login", 1, "{\"data\":{\"appId\":\"a\"},\"category\":" + ProtocolCategory.Login.getValue() + "}");
        NativeSide.send("test.login", "LoginRequest", 2, "{\"extra\":{\"scope\":\"email\"}}");
        NativeSide.send("test.login", "Logout", 3, "{}");
        NativeSide.send("test.login", "NotifyUserAgreed", 4, "{}");
        NativeSide.send("test.login", "SetSDKConfig", 5, "{\"config\":{\"retries\":3}}");
        // Only the handlers that call seen.add contribute, in the order the messages were sent.
        assertEquals(List.of(ProtocolCategory.Login, "a", "email", "logout", "agreed", "3"), seen);

        JsonObject result = side.last("LoginRequestResult");
        assertEquals(LoginProtocol.PROTOCOL, result.get("Protocol").getAsString());
        assertEquals(2, result.get("MessageId").getAsLong());
        // The user object is nested two levels deep under data.
        assertEquals("u1", result.getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("data").get("userid").getAsString());

        // Category 1 decodes to Login, and the reply keeps the id under Properties.id.
        assertEquals("login-Login", NativeSide.call("test.login", "GetSDKId", 6, "{\"category\":1}").getAsJsonObject("Properties").get("id").getAsString());
        // The returned value is "value of " followed by the requested key.
        assertEquals("value of k", NativeSide.call("test.login", "GetSDKConfig", 7, "{\"key\":\"k\"}").getAsJsonObject("Properties").get("value").getAsString());
        JsonObject userData = NativeSide.call("test.login", "GetLoginUserData", 8, "{\"data\":{\"k\":\"x\"}}");
        assertEquals(8, userData.get("MessageId").getAsLong());
        assertEquals("none x", userData.getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("error").get("msg").getAsString());
        // An unhandled method name yields a null call reply.
        assertNull(NativeSide.call("test.login", "NoSuchCall", 9, "{}"));
    }

    /**
     * Implements three IAP interfaces, and a single registration reaches all of them.
     */
    class IAPHandler implements IAPProtocol.IRefreshRequestProtocol, IAPProtocol.IHuaweiIAPProtocol, IAPProtocol.ISDKConfigProtocol {
        public void Receive_SDKInit(HashMap config, ProtocolCategory category) { seen.add(category); }
        public CISApiMessage Receive_GetSDKId(ProtocolCategory category) { return IAPProtocol.Ret_GetSDKIdRet("iap"); }
        public void Receive_PurchaseProduct(IAPProtocol.PurchaseRequest request) {
            IAPProtocol.TransactionInfo transaction = new IAPProtocol.TransactionInfo();
            transaction.transactionID = "t-" + request.sku;
            transaction.purchaseRequest = request;
            // Picks the enum's second constant; the reply is expected to carry it as the integer
            // 1.
            transaction.ptype = IAPProtocol.IAPProviderType.values()[1];
            CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
            IAPProtocol.Send_OnPurchaseResult(APIResult.Success(transaction));
        }
        public void Receive_RestorePurchase() { seen.add("restore"); }
        public void Receive_ConfirmPurchase(IAPProtocol.TransactionInfo transaction) { seen.add(transaction.transactionID); }
        /**
         * Records the length of the second product, "coins", which is 5.
         */
        public void Receive_RefreshProducts(ArrayList<String> products) { seen.add(products.get(1).length()); }
        public void Receive_Huawei_IsSandboxActivated() { seen.add("sandbox?"); }
        /**
         * The JSON boolean true is expected as the string "true".
         */
        public void Receive_SetSDKConfig(HashMap<String, String> config) { seen.add(config.get("sandbox")); }
        /**
         * Echoes the requested key in upper case, so "key" gives "KEY".
         */
        public CISApiMessage Receive_GetSDKConfig(String key) { return IAPProtocol.Ret_GetSDKConfigRet(key.toUpperCase()); }
    }

    @Test
    public void iapMessagesReachTheChannelHandler() {
        NativeSide side = NativeSide.install();
        IAPProtocol.RegisterProtocol("test.iap", new IAPHandler());

        // Even an empty data object is decoded into the config map before the handler records the
        // category.
        NativeSide.send("test.iap", "SDKInit_IAP", 1, "{\"data\":{},\"category\":" + ProtocolCategory.IAP.getValue() + "}");
        NativeSide.send("test.iap", "RefreshProducts", 2, "{\"products\":[\"gem\",\"coins\"]}");
        NativeSide.send("test.iap", "SetSDKConfig", 3, "{\"config\":{\"sandbox\":true}}");
        NativeSide.send("test.iap", "RestorePurchase", 4, "{}");
        // Only transactionID is sent; the other TransactionInfo fields are left unset.
        NativeSide.send("test.iap", "ConfirmPurchase", 5, "{\"transaction\":{\"transactionID\":\"t9\"}}");
        NativeSide.send("test.iap", "Huawei_IsSandboxActivated", 10, "{}");
        // The expected order follows the send order, with 5 being the length of "coins".
        assertEquals(List.of(ProtocolCategory.IAP, 5, "true", "restore", "t9", "sandbox?"), seen);

        // The price is sent along, but only the sku is used to form the id "t-gem".
        NativeSide.send("test.iap", "PurchaseProduct", 6, "{\"request\":{\"sku\":\"gem\",\"price\":0.99}}");
        JsonObject purchase = side.last("OnPurchaseResult");
        assertEquals(IAPProtocol.PROTOCOL, purchase.get("Protocol").getAsString());
        assertEquals(6, purchase.get("MessageId").getAsLong());
        // The transaction sits under Properties.res.data.
        JsonObject transaction = purchase.getAsJsonObject("Properties").getAsJsonObject("res").getAsJsonObject("data");
        assertEquals("t-gem", transaction.get("transactionID").getAsString());
        // ptype travels as its integer code, here 1.
        assertEquals(1, transaction.get("ptype").getAsInt());

        // Category 0 still gives "iap", since this handler ignores the category.
        assertEquals("iap", NativeSide.call("test.iap", "GetSDKId", 7, "{\"category\":0}").getAsJsonObject("Properties").get("id").getAsString());
        assertEquals("KEY", NativeSide.call("test.iap", "GetSDKConfig", 8, "{\"key\":\"key\"}").getAsJsonObject("Properties").get("value").getAsString());
        assertNull(NativeSide.call("test.iap", "NoSuchCall", 9, "{}"));
    }

    /**
     * Answers SDKInit right away and replies to ShareContent with a cancel error.
     */
    class SocialHandler implements SocialProtocol.ISocialProtocol {
        /**
         * Sends SDKInitResult with success true; no id is set first, so this send carries no
         * MessageId.
         */
        public void Receive_SDKInit(HashMap data, ProtocolCategory type) { SocialProtocol.Send_SDKInitResult("social", true, null); }
        public CISApiMessage Receive_GetSDKId(ProtocolCategory type) { return SocialProtocol.Ret_GetSDKIdRet("social-" + type); }
        public void Receive_ShareContent(SocialProtocol.CISSocialType type, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent content) {
            seen.add(type);
            seen.add(shareType);
            // Records the enum values and the image path decoded from the content object.
            seen.add(content.imagePath);
            CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
            // The Cancel code is expected to arrive under Properties.result.error.code.
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "cancel"));
        }
        public CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
            // An array of enums is returned; the test sees it as "[0]" under data.data.
            return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(new SocialProtocol.CISShareType[]{SocialProtocol.CISShareType.Image}));
        }
        public CISApiMessage Receive_GetSupportedSocialTypes() {
            return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(new SocialProtocol.CISSocialType[]{SocialProtocol.CISSocialType.Facebook}));
        }
    }

    @Test
    public void socialMessagesReachTheRegisteredHandler() {
        NativeSide side = NativeSide.install();
        SocialProtocol.RegisterProtocol("test.social", new SocialHandler());

        NativeSide.send("test.social", "SDKInit_Social", 1, "{\"category\":" + ProtocolCategory.Social.getValue() + "}");
        assertTrue(side.last("SDKInitResult").getAsJsonObject("Properties").get("success").getAsBoolean());
        // Type 0 and shareType 0 decode to Facebook and Image, as the expected list shows.
        NativeSide.send("test.social", "ShareContent", 2, "{\"type\":0,\"shareType\":0,\"content\":{\"imagePath\":\"/tmp/a.png\"}}");
        assertEquals(List.of(SocialProtocol.CISSocialType.Facebook, SocialProtocol.CISShareType.Image, "/tmp/a.png"), seen);
        JsonObject result = side.last("ShareContentResult");
        assertEquals(SocialProtocol.PROTOCOL, result.get("Protocol").getAsString());
        assertEquals(2, result.get("MessageId").getAsLong());
        assertEquals(SocialProtocol.CISSocialRetCode.Cancel.getValue(),
                result.getAsJsonObject("Properties").getAsJsonObject("result").getAsJsonObject("error").get("code").getAsInt());

        // Category 2 decodes to Social, giving "social-Social".
        assertEquals("social-Social", NativeSide.call("test.social", "GetSDKId", 3, "{\"category\":2}").getAsJsonObject("Properties").get("id").getAsString());
        // Enum arrays travel as integer codes, so Image becomes [0].
        assertEquals("[0]", NativeSide.call("test.social", "GetSupportedShareTypes", 4, "{\"socialType\":0}")
                .getAsJsonObject("Properties").getAsJsonObject("data").get("data").toString());
        // Facebook also has code 0.
        assertEquals("[0]", NativeSide.call("test.social", "GetSupportedSocialTypes", 5, "{}")
                .getAsJsonObject("Properties").getAsJsonObject("data").get("data").toString());
        assertNull(NativeSide.call("test.social", "NoSuchCall", 6, "{}"));
    }

    /**
     * Covers local notifications, rating and asset-location requests in a single handler.
     */
    class SupplyHandler implements SupplyProtocol.ISupplyLocalNotificationProtocol, SupplyProtocol.ISupplyRatingProtocol, SupplyProtocol.IPADProtocol {
        public void Receive_SDKInit(HashMap data, ProtocolCategory type) { seen.add(type); }
        public CISApiMessage Receive_GetSDKId(ProtocolCategory type) { return SupplyProtocol.Ret_GetSDKIdRet("supply"); }
        public void Receive_LocalNotification_RegisterNotification() { seen.add("register"); }
        /**
         * Joins the five decoded arguments with spaces, e.g. "60 T C 4 u".
         */
        public void Receive_LocalNotification_ScheduleNotification(int secondFromNow, String title, String content, int identifier, String userInfo) {
            seen.add(secondFromNow + " " + title + " " + content + " " + identifier + " " + userInfo);
        }
        /**
         * Returning null makes the call yield null, which the last assertion checks.
         */
        public CISApiMessage Receive_LocalNotification_HasLocalNotificationPermission() { return null; }
        public void Receive_LocalNotification_CleanAllNotifications() { seen.add("clean"); }
        public void Receive_Rating_LaunchPlatformRating(String reviewId, SupplyProtocol.RatingPlatform platform) {
            // Platform 1 decodes to Taptap and is recorded by its enum name.
            seen.add(reviewId + " " + platform);
            CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
            // The status is sent as its integer code under Properties.status.
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.AppRequired);
        }
        public void Receive_Rating_LaunchInGameRating() { seen.add("ingame"); }
        public CISApiMessage Receive_Rating_IsSupportInGameRating() { return SupplyProtocol.Ret_Rating_IsSupportInGameRatingRet(true); }
        public void Receive_Rating_LaunchInGameReview(String reviewId) { seen.add("review " + reviewId); }
        public CISApiMessage Receive_PAD_GetAssetLocation(String packName, String assetName) {
            SupplyProtocol.CISAssetLocation location = new SupplyProtocol.CISAssetLocation();
            // Joining pack and asset name gives "p/a.bin".
            location.path = packName + "/" + assetName;
            location.size = 10;
            return SupplyProtocol.Ret_PAD_GetAssetLocationRet(APIResult.Success(location));
        }
    }

    @Test
    public void supplyMessagesReachTheRegisteredHandler() {
        NativeSide side = NativeSide.install();
        SupplyProtocol.RegisterProtocol("test.supply", new SupplyHandler());

        // The category integer is sent as a number and arrives as Supply.
        NativeSide.send("test.supply", "SDKInit_Supply", 1, "{\"category\":" + ProtocolCategory.Supply.getValue() + "}");
        NativeSide.send("test.supply", "LocalNotification_RegisterNotification", 2, "{}");
        // secondFromNow and identifier arrive as ints; title, content and userInfo arrive as
        // strings.
        NativeSide.send("test.supply", "LocalNotification_ScheduleNotification", 3,
                "{\"secondFromNow\":60,\"title\":\"T\",\"content\":\"C\",\"identifier\":4,\"userInfo\":\"u\"}");
        NativeSide.send("test.supply", "LocalNotification_CleanAllNotifications", 4, "{}");
        NativeSide.send("test.supply", "Rating_LaunchPlatformRating", 5, "{\"reviewId\":\"r\",\"platform\":1}");
        NativeSide.send("test.supply", "Rating_LaunchInGameRating", 6, "{}");
        NativeSide.send("test.supply", "Rating_LaunchInGameReview", 7, "{\"reviewId\":\"r2\"}");
        // "r Taptap" shows both the reviewId and the decoded platform.
        assertEquals(List.of(ProtocolCategory.Supply, "register", "60 T C 4 u", "clean", "r Taptap", "ingame", "review r2"), seen);

        JsonObject rating = side.last("Rating_LaunchPlatformRatingRet");
        assertEquals(SupplyProtocol.PROTOCOL, rating.get("Protocol").getAsString());
        // The id 5 was copied from the incoming rating message before sending.
        assertEquals(5, rating.get("MessageId").getAsLong());
        assertEquals(SupplyProtocol.RatingQueryStatus.AppRequired.getValue(), rating.getAsJsonObject("Properties").get("status").getAsInt());

        assertEquals("supply", NativeSide.call("test.supply", "GetSDKId", 8, "{\"category\":3}").getAsJsonObject("Properties").get("id").getAsString());
        // The boolean result is read back from Properties.value.
        assertTrue(NativeSide.call("test.supply", "Rating_IsSupportInGameRating", 9, "{}").getAsJsonObject("Properties").get("value").getAsBoolean());
        JsonObject location = NativeSide.call("test.supply", "PAD_GetAssetLocation", 10, "{\"packName\":\"p\",\"assetName\":\"a.bin\"}");
        // The location sits under Properties.data.data.
        assertEquals("p/a.bin", location.getAsJsonObject("Properties").getAsJsonObject("data").getAsJsonObject("data").get("path").getAsString());
        assertNull(NativeSide.call("test.supply", "LocalNotification_HasLocalNotificationPermission", 11, "{}"));
    }
}
