/*
 * Draws a filled circle behind the TextView's normal text, centred and as wide as the shorter
 * side. The circle stays transparent until changeTextBg sets a colour.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn over a filled circle of the colour given to changeTextBg.
 */
public class CircleTextView extends TextView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleTextView(Context context) {
		this(context, null);
	}

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.TRANSPARENT);
	}

	/** Fills the circle behind the text with color. */
	public void changeTextBg(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle is drawn before super.onDraw so the text paints on top; a 100 by 56 view gets
		// a circle of radius 28 centred at (50, 28).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
		super.onDraw(canvas);
	}
}
