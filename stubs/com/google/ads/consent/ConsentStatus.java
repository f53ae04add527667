/* Stand-in for Google Consent SDK's ConsentStatus: the user's ad consent choice. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
