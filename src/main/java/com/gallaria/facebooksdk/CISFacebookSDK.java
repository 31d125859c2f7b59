/*
 * Bridges the framework's message dispatcher to the Facebook Android SDK for login, single-photo
 * sharing, friend lookup and app-event analytics. onCreate registers this object under PROTOCOL
 * with the login and social protocols and the dispatcher, then configures the Facebook SDK.
 * Receive_SDKInit afterwards creates, once, the shared CallbackManager, the profile tracker and
 * the login callback. Requests arrive through the protocol Receive_ methods or through
 * processMessage and processMessageCall. Asynchronous Facebook callbacks reply by first calling
 * SetNextSendMsgId with the message id saved when the request came in, so each reply pairs with
 * its request. Login, share and analytics calls run against the Activity kept by
 * onActivityCreated, and activity results must be fed to onActivityResult for the login and share
 * callbacks to fire.
 */
package com.gallaria.facebooksdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISNative;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.JsonArray;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * CISFacebookSDK
 * support Share, Login, Analytics
 */
public class CISFacebookSDK implements CISApiDispatcher.CISApiProtocol, LoginProtocol.ILoginProtocol, ICIScustomSDK1, SocialProtocol.ISocialProtocol {

    /**
     * Name this object registers under with both protocols and the dispatcher, and the sender name
     * of every message this class builds with CISApiMessage.create and of its unit-test actions.
     */
    public static final String PROTOCOL = "com.gallaria.facebook";

    /**
     * Guards Receive_SDKInit so the callback manager, tracker and login callback are set up only
     * once, even when both the login and social categories initialise.
     */
    private boolean bInit = false;
    /**
     * Shared by the login callback and by every share dialog. It stays null until Receive_SDKInit
     * runs, and onActivityResult forwards nothing while it is null.
     */
    private CallbackManager callbackManager;
    /**
     * Id of the latest login request, set by Receive_LoginRequest or LoginRequest and read by the
     * login callbacks to address their result. A second login started before the first finishes
     * overwrites it, so both outcomes go to the newer id.
     */
    Long authMsgID;
    /**
     * Last profile delivered by profileTracker.
     */
    private Profile mProfile;
    private ProfileTracker profileTracker;

    /**
     * Set by onActivityCreated and used as the host for login, for the share dialog and for the
     * analytics logger, so those calls need an activity to have been created first.
     */
    private Activity activity;


    /**
     * Created lazily by InitAnalytics; m_analyticsInited then makes further InitAnalytics calls
     * return at once.
     */
    private AppEventsLogger m_analyticsLogger;
    private boolean m_analyticsInited = false;

    /*
    * ICIScustomSDK1 Impl
    * */

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory protocolCategory) {
        // Only the first call builds anything; a later call, such as the one for the second
        // protocol category, goes straight to the init result at the bottom.
        if( !bInit ) {

            callbackManager = CallbackManager.Factory.create();

            // Keeps mProfile in step with the SDK's current profile; without startTracking no
            // changes would be reported.
            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile cur_profile) {
                    CISApplication.Log(PROTOCOL, "onCurrentProfileChanged: "+ cur_profile);
                    mProfile = cur_profile;
                }
            };
            profileTracker.startTracking();


            bInit = true;
            // In SDK debug mode, registers the unit-test actions that the share and analytics
            // paths trigger later.
            if (CISApplication.getSDKDbg()) {
                SocialProtocol.InitUnitTest(PROTOCOL);
                SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppInstalled");
                SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
                SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Succeeded");
                SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Failed");
                SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Canceled");

                CISUnitTest.InitAndAwakeAction("LogEvent", PROTOCOL, "Analytics");
                CISUnitTest.InitAndAwakeAction("LogSpecialEvent", PROTOCOL, "Analytics");
            }

            // Registered once on the shared callbackManager, so every later login, from either
            // request path, reports through these three methods to authMsgID.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            LoginProtocol.CISLoginUserData user_data = new LoginProtocol.CISLoginUserData();
                            AccessToken accessToken = loginResult.getAccessToken();
                            user_data.userid = accessToken.getUserId();
                            user_data.token = accessToken.getToken();
                            user_data.ptype = "facebook";

                            // The fetch completes asynchronously, so right after a first login the
                            // current profile can still be null; the result then carries no
                            // username.
                            Profile.fetchProfileForCurrentAccessToken();
                            Profile cur_profile = Profile.getCurrentProfile();
                            if (cur_profile != null) {
                                user_data.username = cur_profile.getName();
                            }

                            CISApplication.Log("CISFB", "login success:"+ user_data.toString());

                            // Points the next outgoing message at the stored login request id so
                            // the dispatcher pairs this result with that request.
                            CISApiDispatcher.SetNextSendMsgId(authMsgID);
                            LoginProtocol.Send_LoginRequestResult(APIResult.Success(user_data));
                        }

                        @Override
                        public void onCancel() {
                            // Cancellation is reported as an error with SDK_USER_CANCEL and an
                            // empty message.
                            CISApiDispatcher.SetNextSendMsgId(authMsgID);
                            LoginProtocol.Send_LoginRequestResult(
                                    APIResult.Error( LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), "", 0)
                            );
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // Failure carries SDK_AUTH_FAILED and the exception's message text.
                            CISApiDispatcher.SetNextSendMsgId(authMsgID);
                            LoginProtocol.Send_LoginRequestResult(
                                    APIResult.Error( LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), exception.getMessage(), 0)
                            );
                        }
            });
        }


        // Sent on every call, repeats included, and always reports success; a category other than
        // Login or Social gets no result at all.
        if( protocolCategory == Defines.ProtocolCategory.Login)
            LoginProtocol.Send_SDKInitResult(LoginProtocol.LoginSDKEnum.FacebookLoginSDKInfo.toString(), true, null);
        else if( protocolCategory == Defines.ProtocolCategory.Social)
            SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.FacebookSocialSDKInfo.toString(), true, null);
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType type, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent content) {

        // Captured now because the dialog callbacks run later, when the dispatcher's current
        // message context may belong to another message.
        final long shareID = CISApiDispatcher.MsgCtx().MessageId;

        // Without the Facebook app package the request fails at once, with AppNotInstalled used as
        // both error code and third APIError value, and no dialog is shown.
        if (!CISNative.IsPackageInstalled("com.facebook.katana")) {
                SocialProtocol.CISSocialRetCode retCode = SocialProtocol.CISSocialRetCode.AppNotInstalled;
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled", APIError.create(retCode.getValue(), "App Not Installed", retCode.getValue()));
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create(retCode.getValue(), "App Not Installed", retCode.getValue()));
                CISApiDispatcher.SetNextSendMsgId(shareID);
                SocialProtocol.Send_ShareContentResult(APIResult.Error(APIError.create(retCode.getValue(), "App Not Installed", retCode.getValue())));

                return;
        }
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_AppInstalled");

        //This image will be shared to Facebook.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file named by content.imagePath is decoded as 32-bit ARGB; type and shareType are
        // not consulted, so every request is shared as one photo.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap img = BitmapFactory.decodeFile(content.imagePath, options);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(img)
                .build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // Each request gets a new dialog and callback bound to its own shareID, all registered on
        // the shared callbackManager so the outcome arrives through onActivityResult.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
            @Override
            public void onSuccess(Sharer.Result result) {
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Succeeded");
                CISApiDispatcher.SetNextSendMsgId(shareID);
                SocialProtocol.Send_ShareContentResult(APIResult.Success());
            }

            @Override
            public void onCancel() {
                // A cancel is reported as an error whose message text is the enum constant's name.
                SocialProtocol.CISSocialRetCode retCode = SocialProtocol.CISSocialRetCode.Cancel;
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Canceled", APIError.create(retCode.getValue(), retCode.name(), retCode.getValue()));
                CISApiDispatcher.SetNextSendMsgId(shareID);
                SocialProtocol.Send_ShareContentResult(APIResult.Error(APIError.create(retCode.getValue(), retCode.name(), retCode.getValue())));
            }

            @Override
            public void onError(FacebookException error) {
                // A share error passes the Facebook exception's message as the error text.
                SocialProtocol.CISSocialRetCode retCode = SocialProtocol.CISSocialRetCode.Failed;
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create(retCode.getValue(), error.getMessage(), retCode.getValue()));
                CISApiDispatcher.SetNextSendMsgId(shareID);
                SocialProtocol.Send_ShareContentResult(APIResult.Error(APIError.create(retCode.getValue(), error.getMessage(), retCode.getValue())));
            }
        });

        shareDialog.show(photoContent);
    }

    @Override
    public void Receive_LoginRequest( HashMap data ) {
        CISApplication.Log("CISFB", "start login");
        // The login outcome arrives in the callback registered by Receive_SDKInit, which replies
        // to this id.
        authMsgID = CISApiDispatcher.MsgCtx().MessageId;

        // public_profile and email are always asked for. A "permission" value is read through
        // toString() and split on commas without trimming, so "user_friends,user_birthday" adds
        // two permissions while "a, b" adds "a" and " b", and a repeated "email" is listed twice.
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        if( data != null && data.containsKey("permission") ) {
            Object perm = data.get("permission");
            if (perm != null) {
                permissions.addAll(Arrays.asList (perm.toString().split(",")));
            }
        }
        LoginManager.getInstance().logInWithReadPermissions (activity, permissions);

        return;
    }

    @Override
    public void Receive_Logout() {
        // No reply message is sent for a logout.
        LoginManager.getInstance().logOut();

    }

    @Override
    public CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protoCategory) {
        // A category other than Login or Social returns null.
        switch (protoCategory) {
            case Login: return LoginProtocol.Ret_GetSDKIdRet(LoginProtocol.LoginSDKEnum.FacebookLoginSDKInfo.toString());
            case Social: return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.FacebookSocialSDKInfo.toString());
        }
        return null;
    }

    @Override
    public CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
        // Image is the only share type offered, whatever socialType is asked about.
        return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(new SocialProtocol.CISShareType[] { SocialProtocol.CISShareType.Image}));
    }

    @Override
    public CISApiMessage Receive_GetSupportedSocialTypes() {
        return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(new SocialProtocol.CISSocialType[] { SocialProtocol.CISSocialType.Facebook }));
    }


    /**
     * Only this lifecycle hook does anything; it keeps the latest created activity for later SDK
     * calls.
     */
    public void onActivityCreated(Activity activity) {
        this.activity = activity;
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }


    /*
    * ICIScustomSDK Impl
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and share dialogs report back through here; the null check covers results arriving
        // before Receive_SDKInit has created the manager.
        if( callbackManager != null )
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Application application){
        // Register Interested Protocols
        LoginProtocol.RegisterProtocol(PROTOCOL, this);
        // Registration comes first so messages for PROTOCOL reach this object; the dispatcher
        // registration makes this object the receiver that processMessage and processMessageCall
        // run on.
        SocialProtocol.RegisterProtocol(PROTOCOL, this);

        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        // Facebook debug logging follows the framework's verbose-log setting.
        FacebookSdk.setIsDebugEnabled(CISApplication.getLogVerb());
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        // The settings above are applied before fullyInitialize so they are in force from the
        // start; app activation is logged only when the SDK reports itself initialised.
        FacebookSdk.fullyInitialize();
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp (application);
        }
    }

    @Override
    public void onCreateInAllProcesses(Application application, boolean isMainProcess){
    }

    // -----------------------------------------------------------------------------
    //                          Messages Processors
    // Message Processor Methods
    @Override
    public void processMessage(String msgCmd, CISApiMessage message){
        // This receiver replaced the login and social protocols' one under PROTOCOL, so commands
        // not listed here are handed on to them.
        switch (msgCmd) {
            case "LoginRequest":
                // The login protocol's form carries no "permission" array and is handed on to it.
                if (message.Properties.get("permission") instanceof JsonArray)
                    LoginRequest(message);
                else
                    new LoginProtocol().processMessage(msgCmd, message);
                break;
            // Replies asynchronously with a GetUserFriendsRet message.
            case "GetUserFriends":
                GetUserFriends(message);
                break;
            case "AnalyticsLogEvent":
                AnalyticsLogEvent(message);
                break;
            case "AnalyticsLogTransaction":
                AnalyticsLogTransaction(message);
                break;
            case "AnalyticsLogSpecialEvent":
                AnalyticsLogSpecialEvent(message);
                break;
            case "InitAnalytics":
                InitAnalytics();
                break;
            default:
                new LoginProtocol().processMessage(msgCmd, message);
                new SocialProtocol().processMessage(msgCmd, message);
        }
    }

    @Override
    public CISApiMessage processMessageCall(String msgCmd, CISApiMessage message) {
        // Calls not listed here go to the login and social protocols.
        switch (msgCmd) {
            case "IsLogined":
                return IsLogined();
            case "GetCurrentAccessToken":
                return LoginGetCurrentAccessToken();
            case "IsInitialized":
                return IsInitialized();
        }
        // The login protocol is asked first; the social protocol is asked only when that returns
        // null.
        CISApiMessage ret = new LoginProtocol().processMessageCall(msgCmd, message);
        return ret != null ? ret : new SocialProtocol().processMessageCall(msgCmd, message);
    }

    public void LoginRequest(CISApiMessage message) {
        // Unlike Receive_LoginRequest, only the permissions listed in the message are requested,
        // with no defaults added.
        authMsgID = message.MessageId;
        List<String> permissions = message.getPropertyArray("permission", String.class);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public void InitAnalytics() {
        // Once set, the flag makes this a no-op; AnalyticsLogEvent clears it when the logger is
        // null so a new one is built.
        if(m_analyticsInited) return;
        m_analyticsLogger = AppEventsLogger.newLogger(activity);
        CISApplication.LogD(PROTOCOL, "java facebook analytics init");
        m_analyticsInited = true;
    }
    public void AnalyticsLogEvent(CISApiMessage message) {
        String eventName = message.getPropertyString("event");
        Map<String,Object> data = message.getProperty("data", Map.class);

        Bundle params = new Bundle();
        // Every value is sent as a string through toString(), so 5 becomes "5" and true becomes
        // "true". An event without data has no parameters, and null values are left out.
        if( data != null )
            for( Map.Entry<String,Object> entry : data.entrySet() ){
                if( entry.getValue() != null )
                    params.putString(entry.getKey(), entry.getValue().toString());
            }
        // The logger is missing if analytics was never initialised; clearing the flag stops
        // InitAnalytics from returning early.
        if(m_analyticsLogger == null ) {
            m_analyticsInited = false;
            InitAnalytics();
        }
        CISApplication.LogD(PROTOCOL, "java log eventName: " + eventName + ", data:" + params + ", m_analyticsLogger " + (m_analyticsLogger==null?"is null!":" not null"));
        // If the logger still could not be made, the event is dropped without any reply.
        if(m_analyticsLogger != null)
        {
            CISUnitTest.TriggerAction("LogEvent", PROTOCOL, "Analytics");
            m_analyticsLogger.logEvent(eventName, params);
        }
    }
    public void AnalyticsLogSpecialEvent(CISApiMessage message) {
        // eventType is an index into AnalyticsSpecialEvent in declaration order, so 0 picks the
        // first constant; it must lie between 0 and the constant count minus one.
        int eventType = message.getPropertyInt("eventType");
        Map<String,Object> data = message.getProperty("data", Map.class);
        Bundle params;

        // Without a data map nothing is logged and no unit-test action is triggered.
        if( data == null )
            return;

        Defines.AnalyticsSpecialEvent se = Defines.AnalyticsSpecialEvent.values()[eventType];
        // Builds the logger on first use of analytics.
        if( m_analyticsLogger == null )
            InitAnalytics();
        CISUnitTest.TriggerAction("LogSpecialEvent", PROTOCOL, "Analytics");
        switch(se) {
            case AchieveLevel: {
                CISApplication.LogD(PROTOCOL, "AnalyticsLogSpecialEvent: achieveLevel");
                // The level must be a String in the data map, e.g. "world-3", and is sent under
                // the SDK's standard level parameter.
                String levelSymbol = (String)data.get("level");
                params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, levelSymbol);
                m_analyticsLogger.logEvent(AppEventsConstants.EVENT_NAME_LEVEL_ACHIEVED, params);
            } break;
            case AdClick: {
                CISApplication.LogD(PROTOCOL, "AnalyticsLogSpecialEvent: adclick");
                // Ad events use the custom names "AdClick" and "AdImpression" with an "ad_type"
                // parameter instead of SDK-defined event constants.
                String adType = (String)data.get("adType");
                params = new Bundle();
                params.putString("ad_type", adType);
                m_analyticsLogger.logEvent("AdClick", params);
            } break;
            case AdImpression:{
                CISApplication.LogD(PROTOCOL, "AnalyticsLogSpecialEvent: adimpression");
                String adType = (String)data.get("adType");
                params = new Bundle();
                params.putString("ad_type", adType);
                m_analyticsLogger.logEvent("AdImpression", params);
            } break;
            case CompletedTutorial: {
                CISApplication.LogD(PROTOCOL, "AnalyticsLogSpecialEvent: completeTutorial");
                params = new Bundle();
                String contentData = (String)data.get("contentData");
                String contentId = (String)data.get("contentId");
                // success must be present as a Boolean; true is sent as 1 and false as 0.
                Boolean success = (Boolean)data.get("success");

                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
                params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success?1:0);
                m_analyticsLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
            } break;
            case UnlockedAchievement: {
                CISApplication.LogD(PROTOCOL, "AnalyticsLogSpecialEvent: unlock achievement");
                params = new Bundle();
                String description = (String)data.get("description");
                params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
                m_analyticsLogger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
            } break;
        // Any other kind logs nothing, though the unit-test action has already been triggered.
        default:
            break;
        }
    }
    public void GetUserFriends(CISApiMessage message) {
        CISApplication.LogD(PROTOCOL, "start get user friends");
        // Kept for the Graph callback, which runs after this method has returned.
        final Long msgId = message.MessageId;

        AccessToken at = AccessToken.getCurrentAccessToken();
        // With no current token, the reply is a NeedLogin error and no request is made.
        if( at == null ) {
            APIResult a_result = APIResult.Error(Defines.APICommonError.NeedLogin.getValue(), "access token is null", 0);

            CISApiDispatcher.SetNextSendMsgId(msgId);
            CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetUserFriendsRet");
            msg.putProperty("result", a_result);
            CISApiDispatcher.SendMessage(msg);
            return;
        }

        // A token lacking the user_friends permission gets an OperationFailed error instead of a
        // request.
        if( !at.getPermissions().contains("user_friends") ) {
            APIResult a_result = APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "require user_friends permission", 0);

            CISApiDispatcher.SetNextSendMsgId(msgId);
            CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetUserFriendsRet");
            msg.putProperty("result", a_result);
            CISApiDispatcher.SendMessage(msg);
            return;
        }

        CISApplication.LogD(PROTOCOL, at.getUserId()+"   "+ at.isExpired());

        Bundle params = new Bundle();
        // Asks only for each friend's id and name, on the Graph path "<userId>/friends".
        params.putString("fields", "id,name" );
        new GraphRequest(
                at,
                at.getUserId()+"/friends",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted( GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        APIResult a_result;
                        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetUserFriendsRet");

                        // A Graph error becomes RequestError, carrying Facebook's message and
                        // error code.
                        if (error != null) {
                            CISApplication.LogD(PROTOCOL, "get user friend error");
                            a_result = APIResult.Error(Defines.APICommonError.RequestError.getValue(), error.getErrorMessage(), error.getErrorCode());
                        }
                        else {
                            CISApplication.LogD(PROTOCOL, "get user friend success:"+response.getRawResponse());

                            // On success the whole parsed response body is passed back as the
                            // result.
                            JSONObject obj = response.getJSONObject();
                            a_result = APIResult.Success(obj);
                        }

                        msg.putProperty("result", a_result);

                        // Set just before sending so this reply, not some other message, takes the
                        // saved id.
                        CISApiDispatcher.SetNextSendMsgId(msgId);
                        CISApiDispatcher.SendMessage(msg);
                    }
                }
        ).executeAsync();
    }

    public void AnalyticsLogTransaction(CISApiMessage message) {

        String itemName = message.getPropertyString("itemName");
        String transId = message.getPropertyString("transId");
        double price = message.getPropertyDouble("price");
        String currencyCode = message.getPropertyString("currencyCode");
        // A missing or empty itemName, transId or currencyCode drops the purchase without a reply.
        // itemName and transId only appear in the debug log; logPurchase gets just price and
        // currency.
        if (Utility.isNullOrEmpty (itemName) || Utility.isNullOrEmpty (transId)
                || Utility.isNullOrEmpty (currencyCode))
            return;

        CISApplication.LogD(PROTOCOL, String.format("AnalyticsLogTransaction: itemName: %s, transID: %s, price: %f", itemName, transId, price));
        if( m_analyticsLogger == null )
            InitAnalytics();
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.99 stays 0.99.
        // Currency.getInstance needs an ISO 4217 code such as "USD" and throws
        // IllegalArgumentException for an unknown one.
        m_analyticsLogger.logPurchase (BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
    }

    public CISApiMessage LoginGetCurrentAccessToken() {
        AccessToken at = AccessToken.getCurrentAccessToken();

        Map<String, Object> tokenData = new HashMap<>();
        // With no one logged in the reply carries no token fields.
        if( at != null ) {
            // Permissions is the token's set of granted permission names, e.g. public_profile and
            // email.
            tokenData.put("UserId", at.getUserId());
            tokenData.put("TokenString", at.getToken());
            tokenData.put("Permissions", at.getPermissions());
        }
        return CISApiMessage.create(PROTOCOL, "getAccessTokenResp", tokenData, null);
    }

    /**
     * These calls answer synchronously through the returned message rather than through the
     * dispatcher.
     */
    public CISApiMessage IsInitialized() {
        boolean isInit = FacebookSdk.isInitialized();
        return CISApiMessage.create(PROTOCOL, "inited", null, null).putProperty("inited", isInit);
    }

    public CISApiMessage IsLogined() {
        // True only while a current access token exists and has not expired.
        boolean isLogined = AccessToken.isCurrentAccessTokenActive();
        return CISApiMessage.create(PROTOCOL, "isLogined", null, null).putProperty("logined", isLogined);
    }

}
