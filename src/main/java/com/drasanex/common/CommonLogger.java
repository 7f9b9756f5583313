/*
 * Thin static wrappers over Log.d and standard output.
 */
package com.drasanex.common;

import android.util.Log;

/**
 * Debug logging of the common package.
 */
public class CommonLogger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Prints to standard output instead of the log.
	 */
	public static void out(String msg) {
		System.out.println(msg);
	}
}
