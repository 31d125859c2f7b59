package com.tradplus.ads.network.response;

/** Stand-in for TradPlus's ConfigResponse: a waterfall layer's network app and unit ids. */
public class ConfigResponse {
    public static class WaterfallBean {
        public static class ConfigBean {
            private final String appId;
            private final String unitId;

            public ConfigBean(String appId, String unitId) {
                this.appId = appId;
                this.unitId = unitId;
            }

            public String getAppId() {
                return appId;
            }

            public String getUnitId() {
                return unitId;
            }
        }
    }
}
