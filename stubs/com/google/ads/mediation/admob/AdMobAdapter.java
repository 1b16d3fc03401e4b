/*
 * Stand-in for Google Mobile Ads' AdMobAdapter: only the key under which a request's AdMob extras are kept.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
