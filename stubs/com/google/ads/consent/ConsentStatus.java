/*
 * Stand-in for the ads consent library's ConsentStatus (com.google.ads.consent), which no registry here serves.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
