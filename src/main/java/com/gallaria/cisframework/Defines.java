/*
 * The dispatcher's Gson finds getValue() by reflection, so without it these enums would travel by
 * name instead.
 */
package com.gallaria.cisframework;

/**
 * Shared enums. Each carries an integer code that travels in messages (getValue / fromInteger);
 * fromInteger returns null for a code it does not list.
 */
public final class Defines {

    /**
     * Codes 0 to 4; the code arrives as the "category" property, where a missing one reads as 0,
     * IAP.
     */
    public enum ProtocolCategory {
        IAP(0),
        Login(1),
        Social(2),
        Supply(3),
        GA(4),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        ProtocolCategory(int value) {
            this.value = value;
        }

        /**
         * A linear scan over values(); e.g. 4 gives GA, and 5 gives null.
         */
        public static ProtocolCategory fromInteger(int value) {
            for (ProtocolCategory c : values()) {
                if (c.value == value)
                    return c;
            }
            return null;
        }
    }

    /**
     * Codes start at 1; there is no fromInteger, so reading one back relies on the dispatcher's
     * enum adapter.
     */
    public enum APICommonError {
        Unknown(1),
        NeedLogin(2),
        OperationFailed(3),
        RequestError(4),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        APICommonError(int value) {
            this.value = value;
        }
    }

    /**
     * Codes equal the declaration order: CISFacebookSDK indexes values() with them.
     */
    public enum AnalyticsSpecialEvent {
        AchieveLevel(0),
        AdClick(1),
        AdImpression(2),
        CompletedTutorial(3),
        UnlockedAchievement(4),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        AnalyticsSpecialEvent(int value) {
            this.value = value;
        }

        /**
         * E.g. 3 gives CompletedTutorial.
         */
        public static AnalyticsSpecialEvent fromInteger(int value) {
            for (AnalyticsSpecialEvent e : values()) {
                if (e.value == value)
                    return e;
            }
            return null;
        }
    }

    /**
     * Set by CISUnitTest and sent with each record as 0, 1 or 2.
     */
    public enum CISNativeUnitTestStatus {
        Pending(0),
        Succeeded(1),
        Failed(2),;

        private final int value;

        public int getValue() {
            return this.value;
        }

        CISNativeUnitTestStatus(int value) {
            this.value = value;
        }
    }
}
