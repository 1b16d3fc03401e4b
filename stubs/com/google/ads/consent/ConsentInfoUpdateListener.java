/*
 * Stand-in for the ads consent library's ConsentInfoUpdateListener (com.google.ads.consent), which no registry here
 * serves.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
