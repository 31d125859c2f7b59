/*
 * Connects the app's message dispatcher to TradPlus rewarded video. Init stores the default unit
 * id and app id and reports success. InitPlacements starts the TradPlus SDK and creates a TPReward
 * for each placement, each wired to listeners that update the ready cache and forward load, show
 * and finish events. ShowVideoAd checks the cached ready flag, then shows on the UI thread, saving
 * the request's message id so the later show and finish events go out under it, once each.
 * onActivityCreated must run first, since the SDK calls need the stored Activity, and Init must
 * come before InitPlacements to supply the app id.
 */
package com.gallaria.tradplus;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.mobileads.util.SegmentUtils;
import com.tradplus.ads.mobileads.util.TestDeviceUtil;
import com.tradplus.ads.network.response.ConfigResponse;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridges the dispatcher's "com.gallaria.tradplus" messages to TradPlus rewarded video. It keeps one
 * TPReward per placement key and a cached ready flag per key. An empty or null placement always
 * resolves to m_unitId.
 */
public class CISTradPlus extends CISTradPlusProtocol implements ICIScustomSDK {
    private static  final String TAG = "CISTradPlus";
    /**
     * Flag file in the shared Download folder: created when framework SDK debugging is on and
     * deleted otherwise, so whether it exists follows the debug setting of the latest Init.
     */
    private final String debugFilePath = "/storage/emulated/0/Download/tp_debug_mode.flag";

    private Activity m_mainActivity;
    private String m_unitId = "";
    /**
     * Cleared before each showAd call, set by onAdReward, and passed as the success value of the
     * finish event, so a show that ends without a reward callback reports false.
     */
    private boolean m_onVideoReward = false;
    private Hashtable<String, TPReward> m_rewardVideos = new Hashtable<>();
    /**
     * Written by load, impression, close and readiness queries, and read by GetIsReadyByPlacement.
     * Listener updates use info.tpAdUnitId as the key, so they reach the same entry as a placement
     * lookup only when that id equals the placement string.
     */
    private Hashtable<String, Boolean> m_rewardVideoReadyDict = new Hashtable<>();

    private boolean isInited;
    private String tradplusAppID;

    /**
     * Both are set to the ShowVideoAd message id when a show starts. Each is cleared by the first
     * event sent under it, so each id tags at most one show event and one finish event.
     */
    private Long showAdMsgId;
    private Long finishAdMsgId;
    /**
     * Set at impression and cleared by close or the resume timeout, so non-null means an ad was
     * shown and has not closed.
     */
    private String showingAdInfo;

    @Override
    void Receive_SDKInit(HashMap data) {
        Init(data);
    }

    /**
     * Reads both ids from the init data; a key absent from the HashMap leaves the field null.
     */
    private void Init(HashMap data) {
        m_unitId = (String) data.get("unitid");
        tradplusAppID = (String) data.get("tradplusAppID");


        try{
            File localFile = new File(debugFilePath);
            // Debug mode turns on TradPlus local debug and test-device mode. createNewFile returns
            // false when the file already exists, so the success log appears only when the file is
            // first made.
            if(CISApplication.getSDKDbg()) {
                TradPlus.isLocalDebugMode = true;

                TestDeviceUtil.getInstance().setNeedTestDevice(true);
                CISApplication.LogD(TAG, "Debug File at " + debugFilePath);
                if(localFile.createNewFile())
                    CISApplication.LogD(TAG, "Tradplus Create Debug File Success.");
            }
            else {
                //Delete Debug File Anyway
                localFile.delete();
            }
        }catch (Exception e){
            // Any exception from the file work is only printed, so init still reports success
            // below.
            e.printStackTrace();
        }
        CISApplication.LogD(TAG, "Receive_SDKInit: " + m_unitId
                + " tradplusAppID = " + tradplusAppID
                + " debug = " + TradPlus.isLocalDebugMode
        );

        // Success is always true here, and the sdkId matches the one Receive_GetSDKId returns.
        Send_SDKInitResult("TradPlusAdSDKInfo", true, null);
    }

    private void AddListenersForRewardVideo(TPReward rewardVideoAd){
        rewardVideoAd.setAdListener(new RewardAdListener() {

            @Override
            public void onAdLoaded(TPAdInfo info) {

            }

            @Override
            public void onAdClicked(TPAdInfo info) {
            }

            @Override
            public void onAdImpression(TPAdInfo info) {
                // Impression sends the show event under the saved message id, then marks the unit
                // not ready until a load, close or readiness query updates it.
                if(info == null){
                    return;
                }

                showingAdInfo = GetCISTradPlusPlacementId(info);
                OnVideoAdShow(showingAdInfo);
                m_rewardVideoReadyDict.put(info.tpAdUnitId, false);
            }

            @Override
            public void onAdFailed(TPAdError error) {
            }

            @Override
            public void onAdClosed(TPAdInfo info)
            {
                // Close sends the finish event with the reward flag, clears the on-screen marker
                // so the resume timeout does nothing, then stores the TPReward's current isReady()
                // rather than assuming false.
                if(info == null){
                    return;
                }

                String cisPlacement = GetCISTradPlusPlacementId(info);
                CISApplication.LogD(TAG, "dismiss ad " + cisPlacement);

                OnVideoAdFinish(m_onVideoReward, cisPlacement);
                //Shown status reset
                showingAdInfo = null;

                TPReward tpReward = GetTPRewardByPlacement(info.tpAdUnitId);
                if(tpReward == null)
                    return;

                m_rewardVideoReadyDict.put(info.tpAdUnitId, tpReward.isReady());
            }

            @Override
            public void onAdReward(TPAdInfo info) {
                m_onVideoReward = true;
                CISApplication.LogD(TAG, "Reward");
            }

            @Override
            public void onAdVideoError(TPAdInfo info) {

                CISApplication.LogE(TAG, "onAdVideoError");

                // A playback error ends the show with whatever reward state was reached;
                // OnVideoAdFinish sends nothing if a close has already finished this show, and a
                // later close sends nothing either.
                OnVideoAdFinish(m_onVideoReward, GetCISTradPlusPlacementId(info));
            }

        });

        rewardVideoAd.setAllAdLoadListener(new LoadAdEveryLayerListener() {
            @Override
            public void onAdAllLoaded(boolean isComplete) {

            }

            @Override
            public void oneLayerLoaded(TPAdInfo info) {
                if(info == null){
                    return;
                }

                // Each call sends a success load event with the composed id and marks the unit
                // ready in the cache.
                CISApplication.LogD(TAG, "load succeeded:" + info.adSourceName);
                String CIS_PlacementId = GetCISTradPlusPlacementId(info);
                Send_OnVideoAdLoad(true, CIS_PlacementId);

                m_rewardVideoReadyDict.put(info.tpAdUnitId, true);
            }

            @Override
            public void oneLayerLoadFailed(TPAdError error, TPAdInfo info) {
                // A failed load sends a failure event but leaves the cached ready flag as it was.
                CISApplication.LogE(TAG, "load failed. Error Message:" + error.getErrorMsg());
                CISApplication.LogE(TAG, "load failed. Error Code:" + error.getErrorCode());

                String CIS_PlacementId = GetCISTradPlusPlacementId(info);

                Send_OnVideoAdLoad(false, CIS_PlacementId);
            }

            @Override
            public void onBiddingStart(TPAdInfo info) {

            }

            @Override
            public void onBiddingEnd(TPAdInfo info) {}

            @Override
            public void onLoadAdStart(TPAdInfo info) {}
        });
    }

    /**
     * The base class handles SDKInit, LoadVideoAd, ShowVideoAd and InitPlacements first; this
     * switch adds only actions the base ignores, so each action is handled by exactly one of the
     * two.
     */
    @Override
    public void processMessage(String msgAction, CISApiDispatcher.CISApiMessage msg) {
        // calls super to handle common messages
        super.processMessage(msgAction, msg);

        try {
            switch (msgAction) {
                // common messages
                case "SDKReInit": {
                    // SDKReInit repeats Init with new data, including the flag-file work and
                    // another SDKInitResult. TPReward objects already created keep their unit ids,
                    // and the SDK is not started again.
                    Init(msg.getProperty("data", HashMap.class));
                }
                break;

                case "SetCustomTags":
                    SetCustomTags(msg.getProperty("customTags", HashMap.class));
                    break;

                case "ReportQueryAd":
                    ReportQueryAd(msg.getPropertyString("placement"));
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex){
            Log.e(msg.Protocol, "ProcessMsg - " + msgAction + "\n " + ex);
            ex.printStackTrace();
        }
    }

    private void ReportQueryAd(String placement){
        TPReward tpReward = GetTPRewardByPlacement(placement);
        if(tpReward == null)
            return;

        CISApplication.LogD(TAG, "ReportQueryAd");
        // Reports an ad-scenario entry with an empty scenario id; a placement without a TPReward
        // is dropped after the lookup logs it.
        tpReward.entryAdScenario("");
    }

    private void SetCustomTags(HashMap customTags){
        // The tag map is passed to TradPlus segmentation as is, with no checks here.
        SegmentUtils.initCustomMap(customTags);
    }

    @Override
    void Receive_ShowVideoAd(final String placement) {
        // The gate uses the cached flag, not a live isReady() call, so a unit never marked ready
        // by a load, close or readiness query is refused with only a log and no finish event.
        if(!GetIsReadyByPlacement(placement))
        {
            CISApplication.LogE(TAG, "not ready");
            return;
        }

        // Read on the thread handling this message, before the post, so the UI-thread runnable
        // uses this request's message id.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.MsgCtx();

        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TPReward tpReward = GetTPRewardByPlacement(placement);

                if(tpReward == null) {
                    OnVideoAdFinish(false, (placement == null || placement.isEmpty()) ? m_unitId : placement);
                    return;
                }
                // Set only after the TPReward is found and before showAd, so the impression and
                // close callbacks find the ids in place.
                showAdMsgId = msg.MessageId;
                finishAdMsgId = msg.MessageId;

                // Live readiness is checked again because the cached flag can be stale; if no ad
                // is ready, the request ends with success false under the id just saved.
                if (tpReward.isReady()) {
                    m_onVideoReward = false;

                    Log.d(TAG, "show ad");

                    tpReward.showAd(m_mainActivity, "non-id");
                } else {
                    OnVideoAdFinish(false, (placement == null || placement.isEmpty()) ? m_unitId : placement);
                }
            }
        });
    }

    @Override
    void Receive_InitPlacements(String[] placements) {
        //Initialize the TradPlus SDK before creating the placements.
        TradPlusSdk.initSdk(m_mainActivity, tradplusAppID);

        // No placements means only the default unit. Otherwise each entry, with null or empty
        // mapped to m_unitId, gets a TPReward unless one exists, so duplicates and repeated calls
        // create nothing new; for example {"", "u2", "u2"} creates at most one for m_unitId and
        // one for u2.
        if(placements == null || placements.length == 0) {
            if(GetTPRewardByPlacement(null) == null){
                TryAddRewardVideo(m_unitId);
            }
        }
        else {
            for (String placement : placements) {

                placement = (placement == null || placement.isEmpty()) ? m_unitId : placement;
                TPReward item = GetTPRewardByPlacement(placement);
                if (item == null) {
                    TryAddRewardVideo(placement);
                }
            }
        }
    }

    void TryAddRewardVideo(final String placement){
        // Needs m_mainActivity from onActivityCreated. The put replaces any TPReward already under
        // this key, which is why both callers look one up first.
        TPReward rewardVideoAd = new TPReward(m_mainActivity, placement, true);
        AddListenersForRewardVideo(rewardVideoAd);

        m_rewardVideos.put(placement, rewardVideoAd);
    }

    /**
     * LoadVideoAd is accepted and ignored; load events come only from the listeners attached in
     * AddListenersForRewardVideo.
     */
    @Override
    void Receive_LoadVideoAd(String placement) {

    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        return Ret_GetSDKIdRet("TradPlusAdSDKInfo");
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(final String placement) {

        // The refresh is posted while the return below reads the cache at once. runOnUiThread runs
        // the action immediately only when called on the UI thread, so from another thread the
        // reply shows the flag as it was before this refresh. A missing TPReward leaves the cache
        // untouched.
        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TPReward tpReward = GetTPRewardByPlacement(placement);
                if(tpReward == null)
                    return;

                m_rewardVideoReadyDict.put(((placement == null || placement.isEmpty()) ? m_unitId : placement), tpReward.isReady());
                CISApplication.LogD(TAG, "isready trad: " + tpReward.isReady());
            }
        });
        return Ret_IsVideoAdReadyRet(GetIsReadyByPlacement(placement));
    }

    //Generate CIS_PlacementId from TradPlus parameters
    private String GetCISTradPlusPlacementId(TPAdInfo tpAdInfo){

        // Builds first#second#channel from the ad's source id, the waterfall app id and the mapped
        // channel name; any missing piece becomes "(null)".
        String tpPlacementId = tpAdInfo.adSourceId;
        String tpAdSourceName = tpAdInfo.adSourceName;
        // Replacing null before the string switch below keeps it from throwing
        // NullPointerException; "(null)" matches no case and gets the default layout.
        tpAdSourceName = tpAdSourceName == null? "(null)" : tpAdSourceName;

        CISApplication.LogD(TAG, "adSourceName: " + tpAdSourceName);
        String adCHS = ChannelMappingDict.containsKey(tpAdSourceName)?ChannelMappingDict.get(tpAdSourceName) : null;

        String appId = null, unitId = null;

        ConfigResponse.WaterfallBean.ConfigBean configBean = tpAdInfo.configBean;
        if(configBean != null){
            appId = configBean.getAppId();
            unitId = configBean.getUnitId();
        }

        tpPlacementId = tpPlacementId == null? "(null)" : tpPlacementId;
        appId = appId == null? "(null)" : appId;
        unitId = unitId == null? "(null)" : unitId;
        adCHS = adCHS == null? "(null)" : adCHS; //Unknown Channel

        //Which ids make up the first and second parts depends on the ad network.
        boolean firstIsSourceId = true, secondIsSourceId = false;
        // By default the result is sourceId#appId#channel, for example admob with source id s1 and
        // app id a1 gives s1#a1#AdMob. unityads and ironsource put the app id in both parts
        // (a1#a1#UnityAds), audience-network and applovin put the source id in both
        // (s1#s1#Applovin), and Mintegral puts the config unit id in both (n1#n1#Mobvista). Cases
        // that only break keep the default.
        switch(tpAdSourceName) {
            case "unityads":
                firstIsSourceId = false;
                break;
            case "ironsource":
                firstIsSourceId = false;
                break;
            case "audience-network":
                secondIsSourceId = true;
                break;
            case "applovin":
                secondIsSourceId = true;
                break;
            case "Mintegral":
                tpPlacementId = unitId;
                secondIsSourceId = true;
                break;
            case "admob":
                break;
            case "mopub":
                break;
            case "adcolony":
                break;
            case "tapjoy":
                break;
            case "vungle":
                break;
            case "Tencent Ads":
                break;
            case "Pangle(cn)":
                break;
            case "Pangle":
                break;
            case "Kuaishou Ads":
                break;
            case "Sigmob":
                break;
            case "Cross Promotion":
                break;
        }


        String CIS_PlacementId = (firstIsSourceId? tpPlacementId : appId) + "#" +
                (secondIsSourceId? tpPlacementId : appId) + "#" +
                adCHS;

        CISApplication.LogD(TAG, CIS_PlacementId);

        return CIS_PlacementId;
    }

    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Registration comes after the assignment, so messages routed through this registration
        // find the Activity already set.
        this.m_mainActivity = activity;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An ad that made an impression but has no close yet is ended 500 ms after the resume with
        // success false. A close that arrives within the delay clears showingAdInfo first. The
        // delay runs on a new Timer thread each time, which ends with it; the check runs on the UI
        // thread, where the close arrives.
        if(showingAdInfo != null){
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            m_mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(showingAdInfo != null) {
                                        OnVideoAdFinish(false, showingAdInfo);
                                        showingAdInfo = null;
                                    }
                                }
                            });
                        }
                    },
                    500L //500ms after Resume
            );
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Sends a finish event only while finishAdMsgId is set. Close, playback error and the resume
     * timeout can all call this, and only the first call after a show sends. Clearing showAdMsgId
     * too stops a late impression from sending a show event after the finish. SetNextSendMsgId
     * must come before the send so the event carries the request's id.
     */
    private void OnVideoAdFinish(boolean success, String placement){
        if(finishAdMsgId != null) {
            CISApiDispatcher.SetNextSendMsgId(finishAdMsgId);
            finishAdMsgId = null;
            showAdMsgId = null;
            Send_OnVideoAdFinish(success, placement);
        }
    }

    private void OnVideoAdShow(String placement){
        // Sends at most one show event per saved id, tagged with that request's message id;
        // finishAdMsgId stays set for the finish event.
        if(showAdMsgId != null) {
            CISApiDispatcher.SetNextSendMsgId(showAdMsgId);
            showAdMsgId = null;
            Send_OnVideoAdShow(placement);
        }
    }

    private TPReward GetTPRewardByPlacement(final String placement){

        // Null and empty placements fall back to the default unit id. A miss is logged as an error
        // and returns null, which every caller checks.
        String theRealPlacement = (placement == null || placement.isEmpty()) ? m_unitId : placement;
        TPReward tpRewardVideo = null;
        if(m_rewardVideos.containsKey(theRealPlacement)){
            tpRewardVideo = m_rewardVideos.get(theRealPlacement);
            if(tpRewardVideo != null)
                return tpRewardVideo;
        }

        CISApplication.LogE(TAG, String.format("RewardVideo of placementid %s not found.", theRealPlacement));

        return tpRewardVideo;
    }

    private boolean GetIsReadyByPlacement(final String placement){

        // Same fallback as GetTPRewardByPlacement; a key never written reads as not ready.
        String theRealPlacement = (placement == null || placement.isEmpty()) ? m_unitId : placement;

        if(m_rewardVideoReadyDict.containsKey(theRealPlacement)){
            Boolean isReady = m_rewardVideoReadyDict.get(theRealPlacement);
            if(isReady != null)
                return isReady;
        }

        return false;
    }

    /**
     * Maps TradPlus adSourceName values to the channel names used as the third part of composed
     * ids. Both Pangle names map to Toutiao, and Cross Promotion, which the switch lists, has no
     * entry and so gets "(null)". Keys are case-sensitive and must match the SDK's spelling
     * exactly.
     */
    private final Hashtable<String, String> ChannelMappingDict = new Hashtable<String, String>() {
      {
          put("unityads", "UnityAds");
          put("ironsource", "IronSource");
          put("audience-network", "FacebookAd");
          put("applovin", "Applovin");
          put("Mintegral", "Mobvista");
          put("admob", "AdMob");
          put("mopub", "MoPub");
          put("adcolony", "ADCOLONY");
          put("tapjoy", "Tapjoy");
          put("vungle", "Vungle");
          put("Tencent Ads", "GDTAd");
          put("Pangle(cn)", "Toutiao");
          put("Pangle", "Toutiao");
          put("Kuaishou Ads", "KuaiShou");
          put("Sigmob", "SigMob");
      }
    };
}
