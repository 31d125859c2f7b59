/*
 * Bridges Unity to Audience Network video ads in one of two modes chosen at init: a rewarded
 * video, or an in-stream video shown in a full-screen container. The host framework calls onCreate
 * and onActivityCreated first, which store the singleton and the activity; Unity then calls the
 * static init, LoadVideoAd, IsVideoAdReady and ShowVideoAd, each of which forwards to that
 * singleton. Ad listener callbacks report load, showing and finish results to the Unity object
 * CISFacebookAdMgr as string messages. A shared m_videoOnLoading flag keeps a second load from
 * starting while one is pending.
 */
package com.gallaria.facebookad;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gallaria.cisframework.ICIScustomSDK;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InstreamVideoAdListener;
import com.facebook.ads.InstreamVideoAdView;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class CISFacebookAd implements ICIScustomSDK {
	
	/**
	 * Set by onCreate and read by every static entry point, so onCreate must run before Unity
	 * calls init.
	 */
	private static CISFacebookAd s_inst;
	private Activity m_mainActivity;
	private String m_placementId;
	/**
	 * True selects rewarded ads and false selects in-stream ads; init sets it, and every
	 * mode-dependent method reads it.
	 */
	private boolean m_useRewardVideo = true;

	//rewarded video
	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Set only by onRewardedVideoCompleted, and cleared on create, load, error and impression;
	 * onRewardedVideoClosed reads it to decide whether the close still needs a finish message.
	 */
	private Boolean m_isRewardedVideoCompleted = false;
	
	//instream video
	private InstreamVideoAdView instreamVideoAdView;
	/**
	 * Full-screen holder for the in-stream view; it is added to the activity on show and removed
	 * from its parent on completion, or on an error while shown.
	 */
	private LinearLayout instreamAdContainer;
	
	/**
	 * True from a loadAd call until onAdLoaded or onError; loadVideoAd returns early while it is
	 * set, so only one request is pending at a time.
	 */
	private Boolean m_videoOnLoading = false;
	
	private static final String TAG = "FBAD";
	
	private static String[] testDevices = {
			"e2bfd13e-cbe6-4aae-97d0-97a84d3a3286",
			"d7d4c9a6-ab2d-4f07-879c-ab896d0ba93e",
			"3887a6dd-bcca-43bc-ae26-358c749e732c",
			"869e7e01-56bb-4ae0-b12c-e723e4bfbf08"
	};
	
	//for unity call

	public static void init(final String placementId, final boolean useRewardVideo) {
		Log.d(TAG, "java: placementId = " + placementId + ", useRewardVideo = " + useRewardVideo);
		
		// The placement and mode are stored before the ad is created because CreateNewVideoAd and
		// its helpers read them from the singleton.
		s_inst.m_placementId = placementId;
		s_inst.m_useRewardVideo = useRewardVideo;
		
		// SDK initialization runs only when not yet done; its listener only logs, so ad creation
		// below goes ahead without waiting for the result.
		if (!AudienceNetworkAds.isInitialized(s_inst.m_mainActivity)) {
		    AudienceNetworkAds.InitListener listener = new AudienceNetworkAds.InitListener() {
		        @Override
		        public void onInitialized(AudienceNetworkAds.InitResult result) {
		            Log.d(TAG, "java: AudienceNetworkAds -> onInitialized(): " + result.getMessage());
		        }
		    };
		
		    AudienceNetworkAds.buildInitSettings(s_inst.m_mainActivity).withInitListener(listener).initialize();
		}
		
		AdSettings.addTestDevices(Arrays.asList(testDevices));
		
		// Builds the first ad of the chosen type and starts loading it.
		s_inst.CreateNewVideoAd();
	}
	
	/**
	 * Replaces the current ad with a new one of the configured type and starts its load; it is
	 * called from init, from loadVideoAd when a loaded ad has been invalidated, and after an
	 * in-stream video completes.
	 */
	private void CreateNewVideoAd() {
		if(s_inst.m_useRewardVideo) {
			Log.d(TAG, "java: CreateRewardVideoAd()");
			CreateRewardVideoAd();
		} else {
			Log.d(TAG, "java: CreateInstreamVideoAd()");
			CreateInstreamVideoAd();
		}
	}
	
	/**
	 * Destroys any previous rewarded ad, builds a new one for the stored placement, attaches a
	 * listener that forwards events to Unity, then starts loading it through LoadVideoAd.
	 */
	private void CreateRewardVideoAd() {
		//release old AD
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
			rewardedVideoAd = null;
		}
		m_isRewardedVideoCompleted = false;
		
		// create a new AD
		rewardedVideoAd = new RewardedVideoAd(m_mainActivity, m_placementId);

		RewardedVideoAdListener listener = new RewardedVideoAdListener() {
		    @Override
		    public void onError(Ad ad, AdError error) {
		    	Log.e(TAG, "java: Rewarded video ad failed to load: " + error.getErrorMessage());
		    	// Reports the failed load to Unity and clears the pending flag so a later
		    	// LoadVideoAd can retry.
		    	sendVideoLoad(false);
		    	m_videoOnLoading = false;
		    	m_isRewardedVideoCompleted = false;
		    }

		    @Override
		    public void onAdLoaded(Ad ad) {
		    	m_videoOnLoading = false;
		    	m_isRewardedVideoCompleted = false;
		    	sendVideoLoad(true);
		        Log.d(TAG, "java: Rewarded video ad is loaded and ready to be displayed!");
		    }

		    @Override
		    public void onAdClicked(Ad ad) {
		        Log.d(TAG, "java: Rewarded video ad clicked!");
		    }

		    @Override
		    public void onLoggingImpression(Ad ad) {
		        Log.d(TAG, "java: Rewarded video ad impression logged!");
		        Log.d(TAG, "java: sendVideoShowing()");
		        // Tells Unity the ad is on screen, and clears the completed flag so this show
		        // starts unrewarded.
		        UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onVideoShowing", "");
		        m_isRewardedVideoCompleted = false;
		    }

		    @Override
		    public void onRewardedVideoCompleted() {
		        Log.d(TAG, "java: Rewarded video completed!");
		        
		        m_isRewardedVideoCompleted = true;
		        sendVideoFinish(true);
		    }

		    @Override
		    public void onRewardedVideoClosed() {
		        Log.d(TAG, "java: Rewarded video ad closed! m_isRewardedVideoCompleted = " + m_isRewardedVideoCompleted.toString());

		        // A close after completion was already reported as success by
		        // onRewardedVideoCompleted, so only an early close sends a failed finish; closing
		        // half way, for example, sends onVideoFinish False once.
		        if (!m_isRewardedVideoCompleted) {
		        	sendVideoFinish(false);
		        }
		    }
		};
		
		rewardedVideoAd.setAdListener(listener);

		// Load a new ad
		LoadVideoAd();
	}
	
	/**
	 * Destroys any previous in-stream view, builds a dark-grey full-screen container holding a new
	 * view sized to the display, attaches a listener, then starts loading.
	 */
	private void CreateInstreamVideoAd() {
		if (instreamVideoAdView != null) {
			instreamVideoAdView.destroy();
			instreamVideoAdView = null;
		}
		
		instreamAdContainer = new LinearLayout(m_mainActivity.getBaseContext());
	    LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    instreamAdContainer.setLayoutParams(adContainerParams);
	    instreamAdContainer.setBackgroundColor(Color.DKGRAY);
	    
		// Create an InstreamVideoAdView. Specify the placement ID (in
		// AudienceNetwork, you need to add all your placement ID's). Don't use
		// an existing InstreamVideoAdView for other placements.
		instreamVideoAdView = new InstreamVideoAdView(m_mainActivity, m_placementId, getInstreamContainerSize());
		instreamAdContainer.addView(instreamVideoAdView);

		instreamVideoAdView.setAdListener(new InstreamVideoAdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
		    	Log.e(TAG, "java: Instream video ad failed to load: [" + error.getErrorCode() +"] " + error.getErrorMessage());
		    	// Clears the pending flag so later loads can retry, then reports a failed load,
		    	// even when the error came during a show.
		    	m_videoOnLoading = false;
		    	sendVideoLoad(false);
				// An error while showing takes the container down and ends the show.
				if (instreamAdContainer != null && instreamAdContainer.getParent() != null) {
					((ViewGroup) instreamAdContainer.getParent()).removeView(instreamAdContainer);
					sendVideoFinish(false);
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
		    	m_videoOnLoading = false;
		    	sendVideoLoad(true);
		        Log.d(TAG, "java: Instream video ad is loaded and ready to be displayed!");
			}

			@Override
			public void onAdClicked(Ad ad) {
		        Log.d(TAG, "java: Instream video ad clicked!");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
		        Log.d(TAG, "java: Instream video ad impression logged!");
				UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onVideoShowing", "");
			}

			@Override
			public void onAdVideoComplete(Ad ad) {
		        Log.d(TAG, "java: Instream video completed!");
				// Removes the container so the game is visible again, then queues the next ad before
				// Unity is told the video finished.
				if (instreamAdContainer != null && instreamAdContainer.getParent() != null)
				    ((ViewGroup) instreamAdContainer.getParent()).removeView(instreamAdContainer);
				CreateNewVideoAd();
		        sendVideoFinish(true);
			}
		});

		LoadVideoAd();
	}

	/**
	 * Sends onVideoFinish to CISFacebookAdMgr with the text True or False as its string argument.
	 */
	private void sendVideoFinish(Boolean isSuccess) {
		Log.d(TAG, "java: sendVideoFinish(" + isSuccess.toString() + ")");
		UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onVideoFinish", isSuccess ? "True" : "False");
	}
	
	/**
	 * Reports a load result to Unity as True or False; both ad types call it from onAdLoaded and
	 * onError.
	 */
	private void sendVideoLoad(Boolean isLoaded) {
		Log.d(TAG, "java: sendVideoLoad(" + isLoaded.toString() + ")");
		UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onVideoLoad", isLoaded ? "True" : "False");
	}
	
	private void sendInstreamVideoShowing()
	{
		UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onInstreamVideoShowing", "");
	}
	
	private void sendInstreamVideoFinish(Boolean isSuccess)
	{
		UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onInstreamVideoFinish", isSuccess ? "True" : "False");
	}
	
	private void sendInstreamVideoLoad(Boolean isLoaded)
	{
		UnityPlayer.UnitySendMessage("CISFacebookAdMgr", "onInstreamVideoLoad", isLoaded ? "True" : "False");
	}
	
	
	/**
	 * Unity entry point that forwards to the singleton's loadVideoAd; each create method also
	 * calls it once the new ad is set up.
	 */
	public static void LoadVideoAd()
	{
		s_inst.loadVideoAd();
	}
	
	/**
	 * Starts a load for the configured ad type unless no ad exists yet or a load is pending. An ad
	 * that is loaded but invalidated is replaced through CreateNewVideoAd, which loads the new
	 * one; a loaded, valid ad is left as it is.
	 */
	public void loadVideoAd() {
		if(s_inst.m_useRewardVideo) {
	        if (rewardedVideoAd == null) {
	        	return;
	        }
	        
	        if (m_videoOnLoading)
	        	return;
	
	        // Load a new ad if there is no ad loaded
	        if (!rewardedVideoAd.isAdLoaded()) {
	        	// The flag is set before loadAd, so a repeated call made before the callback
	        	// arrives returns early.
	        	m_videoOnLoading = true;
	            Log.d(TAG, "java: rewardedVideoAd.loadAd()");
	            rewardedVideoAd.loadAd();
	        } else {
	            // If ad is out of date
	            if (rewardedVideoAd.isAdInvalidated()) {
	            	CreateNewVideoAd();
	            }
	        }
	    } else {
	        if (instreamVideoAdView == null) {
	        	return;
	        }
	        
	        if (m_videoOnLoading)
	        	return;
	
	        // Load a new ad if there is no ad loaded
	        if (!instreamVideoAdView.isAdLoaded()) {
	        	m_videoOnLoading = true;
	        	Log.d(TAG, "java: instreamVideoAdView.loadAd()");
	            instreamVideoAdView.loadAd();
	        } else {
	            // If ad is out of date
	            if (instreamVideoAdView.isAdInvalidated()) {
	            	CreateNewVideoAd();
	            }
	        }
	    }
	}
	
	/**
	 * Unity entry point that forwards to videoReady.
	 */
	public static boolean IsVideoAdReady() {
		return s_inst.videoReady();
	}
	
	/**
	 * Ready means the configured ad exists, has loaded and has not been invalidated; an ad not yet
	 * created or still loading yields false.
	 */
	public boolean videoReady() {
		boolean isReady = false;

		if(s_inst.m_useRewardVideo) {
		    if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated()) {
		    	isReady = true;
		    }
		} else {
		    if (instreamVideoAdView != null && instreamVideoAdView.isAdLoaded() && !instreamVideoAdView.isAdInvalidated()) {
		    	isReady = true;
		    }
		}
		
		return isReady;
	}
	
	/**
	 * Unity entry point that forwards to showVideoAd.
	 */
	public static void ShowVideoAd() {
		s_inst.showVideoAd();
	}
	
	/**
	 * Shows the ready ad of the configured type; when none is ready it reports a failed finish to
	 * Unity at once, so the Unity side still gets a result.
	 */
	public void showVideoAd() {
		if (IsVideoAdReady()) {
			if(s_inst.m_useRewardVideo) {
				rewardedVideoAd.show();
			} else {
				// Views are attached on the UI thread; Unity calls from its own.
				m_mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The container is laid over the activity content before show so the
						// in-stream view is visible; onAdVideoComplete, or onError during the
						// show, later removes it.
						if (instreamAdContainer != null)
					        m_mainActivity.addContentView(instreamAdContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						instreamVideoAdView.show();
					}
				});
			}
		} else {
			sendVideoFinish(false);
		}
	}
	
	//for mod call
	
	@Override
	public void onActivityCreated(Activity activity) {
		// Stores the activity used to create ads and views and to read display metrics; this must
		// happen before init.
		m_mainActivity = activity;
	}

	@Override
	public void onCreate(Application app) {
		// Registers this instance as the singleton that init, LoadVideoAd, IsVideoAdReady and
		// ShowVideoAd forward to.
		s_inst = this;

		// Nothing more to do inside the Audience Network ads process
		if (AudienceNetworkAds.isInAdsProcess(app)) {
			return;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {}
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivityStopped(Activity activity) {}
	@Override
	public void onActivityStarted(Activity activity) {}

	/**
	 * Releases only the ad of the current mode and drops the references; after this, loadVideoAd
	 * returns early and videoReady gives false until a new ad is created.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		if (s_inst.m_useRewardVideo) {
			if (rewardedVideoAd != null) {
				rewardedVideoAd.destroy();
				rewardedVideoAd = null;
			}
		} else {
			if (instreamVideoAdView != null) {
				instreamVideoAdView.destroy();
				instreamVideoAdView = null;
				instreamAdContainer = null;
			}
		}
	}
	
	/**
	 * Converts pixels to density-independent pixels by dividing by the display density and
	 * truncating; for example, 1080 px at density 2.75 gives 392 dp.
	 */
	private int px2dp(int pxValue) {
	    return (int) (pxValue / m_mainActivity.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Builds the in-stream ad size from the full display size converted to dp; for example,
	 * 1080x1920 px at density 3.0 gives 360x640 dp.
	 */
	private AdSize getInstreamContainerSize() {
		
		// The container fills the activity and is not measured yet, so the display gives its size.
		int pxWidth = m_mainActivity.getResources().getDisplayMetrics().widthPixels;
		int pxHeight = m_mainActivity.getResources().getDisplayMetrics().heightPixels;
		int dpWidth = px2dp(pxWidth);
		int dpHeight = px2dp(pxHeight);
		
		Log.d(TAG, "java: instream ad container size = " + dpWidth + "(dp)x" + dpHeight + "(dp), = " + pxWidth + "(px)x" + pxHeight + "(px)");
		return new AdSize(dpWidth, dpHeight);
	}
}
