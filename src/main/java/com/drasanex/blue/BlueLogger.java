/*
 * Forwards a tag and message straight to Android's debug log.
 */
package com.drasanex.blue;

import android.util.Log;

/**
 * Debug logging of the app's screens.
 */
public class BlueLogger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
