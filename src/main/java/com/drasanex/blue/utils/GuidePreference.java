/*
 * Stores one boolean per screen name in the private preferences file "guide".
 */
package com.drasanex.blue.utils;

import android.content.Context;

/**
 * Remembers, per screen name, that the screen's guide has been shown.
 */
public class GuidePreference {

	private static final String PREFERENCES_NAME = "guide";

	/** True once setScreenGuided was called for className. */
	public static boolean isScreenGuided(Context c, String className) {
		// A name that was never stored reads as false.
		return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(className, false);
	}

	public static void setScreenGuided(Context c, String className) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a check right after sees true.
		c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(className, true).apply();
	}
}
