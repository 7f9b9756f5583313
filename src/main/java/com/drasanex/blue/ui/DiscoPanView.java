/*
 * Draws a dark grey disc with coloured sectors over it, each scaled by one band value, and redraws
 * whenever setRenderValue supplies new values. Until then all six values are 0 and only the disc
 * shows.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The disco pan: six sectors, one per band, each reaching out as far as its band value (0 to 8)
 * given to setRenderValue.
 */
public class DiscoPanView extends View {

	/** The largest band value the disco screen passes on. */
	private static final double MAX_VALUE = 8;
	private static final int[] COLORS = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.MAGENTA};

	private double[] values = new double[6];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DiscoPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the six band values v. */
	public void setRenderValue(double[] v) {
		// The array is cloned, so later changes to the caller's array show only after another
		// call. Its length sets how many sectors are drawn, and each sector is coloured by COLORS
		// at the same index.
		values = v.clone();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		for (int i = 0; i < values.length; i++) {
			// Values above 8 are capped; with r 200, a value of 4 gives a radius of 100 and a
			// value of 12 gives the full 200.
			float sector = (float) (r * Math.min(values[i], MAX_VALUE) / MAX_VALUE);
			paint.setColor(COLORS[i]);
			// Sectors start at -90 degrees, which is the top in Android's angles, and each spans
			// 60 degrees clockwise, so band 0 runs from 12 o'clock to 2 o'clock.
			canvas.drawArc(new RectF(cx - sector, cy - sector, cx + sector, cy + sector), -90 + i * 60, 60,
					true, paint);
		}
	}
}
