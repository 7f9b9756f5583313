// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils;

import android.content.Context;

/**
 * The app only constructs and hands out this object; it loads nothing.
 */
public class BitmapUtils {

	/**
	 * Empty here; the library's constructor also prepares its image cache.
	 */
	public BitmapUtils(Context context) {
	}
}
