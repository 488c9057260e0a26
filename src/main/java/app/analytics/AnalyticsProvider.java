/*
 * Defines the analytics provider ids and the conversion kinds that AnalyticsCenter uses.
 * ProviderId.fromIndex turns the integer system ids it receives into constants. ConversionType's
 * ordinal is what sendConversion passes on. Both enums end in Num, which counts the real constants
 * and also serves as the fallback.
 */
package app.analytics;

public interface AnalyticsProvider {

    enum ProviderId {
        Firebase,
        AppsFlyer,
        Adjust,
        Facebook,
        MRGS,
        Dev2Dev,
        ByteBrew,

        Num,
        ;

        public static ProviderId[] getAll() {
            ProviderId[] set = {
                    Firebase,
                    AppsFlyer,
                    Adjust,
                    Facebook,
                    MRGS,
                    Dev2Dev,
                    ByteBrew,
                    Num,
            };
            return set;
        }

        /**
         * Indexes 0 through 6 map to constants in declaration order, so fromIndex(4) gives MRGS.
         * Any other value, such as 7 or -1, falls through to Num.
         */
        public static ProviderId fromIndex(int idx) {
            switch (idx) {
                case 0: return Firebase;
                case 1: return AppsFlyer;
                case 2: return Adjust;
                case 3: return Facebook;
                case 4: return MRGS;
                case 5: return Dev2Dev;
                case 6: return ByteBrew;
            }
            return Num;
        }
    }

    enum ConversionType {
        AFConversion,
        AFAttribution,
        AFOrganic,
        Num,
        ;
        public static ConversionType[] getAll() {
            ConversionType[] set = {
                    AFConversion,
                    AFAttribution,
                    AFOrganic,
                    Num,
            };
            return set;
        }
    }

}
