/*
 * Stand-in for the ads consent library's DebugGeography (com.google.ads.consent), which no registry here serves.
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
