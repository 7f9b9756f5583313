/*
 * Static helpers for resource bitmaps and dp-to-pixel sizes.
 */
package com.drasanex.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Small helpers for screens.
 */
public class UIUtils {

	public static Bitmap getBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static float convertDpToPixel(Context context, float dp) {
		// For example, 16 dp at density 2.0 gives 32 px, with no rounding.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
