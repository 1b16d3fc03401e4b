/*
 * Stand-in for Crashlytics: crash reporting is not rebuilt here, so nothing is reported anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {
}
