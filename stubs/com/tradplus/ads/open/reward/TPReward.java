package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.network.response.ConfigResponse;
import com.tradplus.ads.open.LoadAdEveryLayerListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for TradPlus's rewarded video unit: with autoload it loads its unit (again after each
 * show) and reports the loaded layer, a TPAdInfo naming the unit and the layer that filled it;
 * showAd plays the ad: impression, reward, close. The layer comes from the mediation's waterfall,
 * no part of the app: here the system property WATERFALL_PROPERTY, a JSON object that holds, per
 * TradPlus unit id, {"adSourceName", "adSourceId", "appId", "unitId"}. A unit with no entry names
 * no layer.
 */
public class TPReward {
    public static final String WATERFALL_PROPERTY = "tradplus.waterfall";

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
        try {
            JSONObject layer = new JSONObject(System.getProperty(WATERFALL_PROPERTY, "{}")).optJSONObject(unitId);
            if (layer != null) {
                info.adSourceName = layer.optString("adSourceName", null);
                info.adSourceId = layer.optString("adSourceId", null);
                info.configBean = new ConfigResponse.WaterfallBean.ConfigBean(layer.optString("appId", null),
                        layer.optString("unitId", null));
            }
        } catch (JSONException ex) {
            Log.e("TradPlus", "unreadable " + WATERFALL_PROPERTY + ": " + ex.getMessage());
        }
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
