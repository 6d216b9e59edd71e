// Stand-in for Crashlytics (crash reporting, not served): a kit that reports nothing.
package com.crashlytics.android;

/**
 * No members here, unlike the real kit's logging methods.
 */
public class Crashlytics {
}
