package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for Audience Network's RewardedVideoAd: loadAd answers loaded, or an error where the
 * placement id is empty; a loaded ad stays valid until shown or destroyed. show plays it in
 * AudienceNetworkActivity.
 */
public class RewardedVideoAd implements Ad {
    static final HashMap<Integer, RewardedVideoAd> s_showing = new HashMap<>();
    private static int s_nextId = 1;

    private final Context context;
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded = false;
    private boolean invalidated = false;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // The load is simulated: on the next main-loop turn any non-empty placement id loads,
        // where Facebook's SDK asks its ad server and can report no fill.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError(1002, "placement id is empty"));
                return;
            }
            loaded = true;
            invalidated = false;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        if (!loaded || invalidated)
            return false;
        invalidated = true;
        int id = s_nextId++;
        s_showing.put(id, this);
        context.startActivity(new Intent(context, AudienceNetworkActivity.class)
                .putExtra(AudienceNetworkActivity.EXTRA_AD, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public void destroy() {
        loaded = false;
        invalidated = true;
    }

    RewardedVideoAdListener listener() {
        return listener;
    }
}
