package com.facebook.ads;

/** Stand-in for Audience Network's InstreamVideoAdListener. */
public interface InstreamVideoAdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onAdVideoComplete(Ad ad);
}
