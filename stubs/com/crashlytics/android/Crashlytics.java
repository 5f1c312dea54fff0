package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting service, which is not served here: starting it
 * does nothing, so the app's code runs without reporting crashes.
 */
public final class Crashlytics {

	private Crashlytics() {
	}

	/**
	 * Does nothing here, unlike Crashlytics, which starts crash reporting.
	 */
	public static void start(Context context) {
	}
}
