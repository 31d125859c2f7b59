package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;

/**
 * Stand-in for TradPlus's rewarded video unit: with autoload it loads its unit (again after each
 * show) and reports the loaded layer, a TPAdInfo naming the unit; showAd plays the ad: impression,
 * reward, close.
 */
public class TPReward {
    private final String unitId;
    private final boolean autoload;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardAdListener adListener;
    private LoadAdEveryLayerListener loadListener;
    private boolean ready = false;

    public TPReward(Context context, String unitId, boolean autoload) {
        this.unitId = unitId;
        this.autoload = autoload;
        if (autoload)
            handler.post(this::load);
    }

    public void setAdListener(RewardAdListener listener) {
        adListener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
        loadListener = listener;
    }

    private TPAdInfo info() {
        TPAdInfo info = new TPAdInfo();
        info.tpAdUnitId = unitId;
        return info;
    }

    private void load() {
        ready = true;
        if (adListener != null)
            adListener.onAdLoaded(info());
        if (loadListener != null) {
            loadListener.oneLayerLoaded(info());
            loadListener.onAdAllLoaded(true);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(Activity activity, String sceneId) {
        if (!ready)
            return;
        ready = false;
        handler.post(() -> {
            adListener.onAdImpression(info());
            adListener.onAdReward(info());
            adListener.onAdClosed(info());
            if (autoload)
                handler.post(this::load);
        });
    }

    public void entryAdScenario(String sceneId) {
        Log.i("TradPlus", "entryAdScenario " + unitId + " " + sceneId);
    }
}
