package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * Stand-in for Audience Network's InstreamVideoAdView: a view of its AdSize (in dp) that loads like
 * RewardedVideoAd; show plays the video in place, only while the view is attached to a window: the
 * impression, then the video's completion once it has played (VIDEO_MS).
 */
public class InstreamVideoAdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InstreamVideoAdListener listener;
    private boolean loaded = false;
    private boolean invalidated = false;

    public InstreamVideoAdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InstreamVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Loading never reaches the network: on the next main-loop turn any non-empty placement id
        // loads, whereas Facebook's SDK asks its ad server and can fail for lack of fill.
        handler.post(() -> {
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
    }

    public boolean show() {
        if (!loaded || invalidated || !isAttachedToWindow())
            return false;
        invalidated = true;
        listener.onLoggingImpression(this);
        handler.postDelayed(() -> listener.onAdVideoComplete(this), AudienceNetworkActivity.VIDEO_MS);
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
        invalidated = true;
    }
}
