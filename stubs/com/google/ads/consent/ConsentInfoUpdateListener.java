/* Stand-in for Google Consent SDK's ConsentInfoUpdateListener: result of a consent info update. */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
