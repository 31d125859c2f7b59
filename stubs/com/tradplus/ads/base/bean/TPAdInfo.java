package com.tradplus.ads.base.bean;

import com.tradplus.ads.network.response.ConfigResponse;

/** Stand-in for TradPlus's TPAdInfo: which unit, and which network's ad, a callback is about. */
public class TPAdInfo {
    public String tpAdUnitId;
    public String adSourceName;
    public String adSourceId;
    public ConfigResponse.WaterfallBean.ConfigBean configBean;
}
