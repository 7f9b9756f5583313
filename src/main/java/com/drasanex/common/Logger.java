/*
 * A single static wrapper over Log.d.
 */
package com.drasanex.common;

import android.util.Log;

/**
 * Debug logging used by views.
 */
public class Logger {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
