/*
 * Lists the consent flags as enum keys. Num comes last, so its ordinal, 5, equals the number of
 * real flags.
 */
package app.analytics;

public interface ConsentStatus {

    enum ConsentKey {
        IsConsentRequired,
        HasAcceptedAdvertising,
        HasAcceptedPersonalizedAdvertising,
        IsGDPRShown,
        CanShowConsentPreferences,
        Num,
        ;
        /**
         * Builds a new array on each call, in declaration order and including Num.
         */
        public static ConsentKey[] getAll() {
            ConsentKey[] set = {
                    IsConsentRequired,
                    HasAcceptedAdvertising,
                    HasAcceptedPersonalizedAdvertising,
                    IsGDPRShown,
                    CanShowConsentPreferences,
                    Num,
            };
            return set;
        }
    }

}
