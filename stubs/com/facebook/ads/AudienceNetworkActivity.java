package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Audience Network's full-screen ad activity: plays a rewarded video. Its start logs
 * the impression; once the video has played (VIDEO_MS) it reports the completion and closes.
 * Closing it, at the end or earlier, reports the close.
 */
public class AudienceNetworkActivity extends Activity {
    public static final String EXTRA_AD = "com.facebook.ads.ad";
    public static final long VIDEO_MS = 15000;

    private RewardedVideoAd ad;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = RewardedVideoAd.s_showing.remove(getIntent().getIntExtra(EXTRA_AD, 0));
        if (ad == null) {
            finish();
            return;
        }
        ad.listener().onLoggingImpression(ad);
        handler.postDelayed(() -> {
            ad.listener().onRewardedVideoCompleted();
            finish();
        }, VIDEO_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (ad != null)
            ad.listener().onRewardedVideoClosed();
        super.onDestroy();
    }
}
