package com.tradplus.ads.open;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

/** Stand-in for TradPlus's LoadAdEveryLayerListener. */
public interface LoadAdEveryLayerListener {
    void onAdAllLoaded(boolean isComplete);

    void oneLayerLoaded(TPAdInfo info);

    void oneLayerLoadFailed(TPAdError error, TPAdInfo info);

    void onBiddingStart(TPAdInfo info);

    void onBiddingEnd(TPAdInfo info);

    void onLoadAdStart(TPAdInfo info);
}
