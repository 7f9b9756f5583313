/*
 * Holds one boolean, flips it in performClick, draws from it and reports it to the listener, which
 * must be set before the first tap.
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
 * An on/off switch, off at first: a tap or performClick() toggles it and tells the listener.
 */
public class DiscoSwitchButton extends View {

	/** Told of each toggle with the new state. */
	public interface OnChangedListener {
		void OnChanged(DiscoSwitchButton wiperSwitch, boolean checkState);
	}

	private boolean checked;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DiscoSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this a plain View ignores taps, and touch would never reach performClick.
		setClickable(true);
	}

	public void setOnChangedListener(OnChangedListener l) {
		listener = l;
	}

	@Override
	public boolean performClick() {
		// The state is flipped and the listener told before super.performClick runs any
		// OnClickListener.
		checked = !checked;
		invalidate();
		listener.OnChanged(this, checked);
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 56 by 30 dp, which resolveSize replaces when the parent's spec
		// requires another size.
		setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		// green track with the knob on the right when on, grey with the knob on the left when off
		paint.setColor(checked ? 0xFF43A047 : Color.GRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob radius is 0.4 of the height; at 30 px high it is 12 px, centred 15 px from the
		// left edge when off or from the right edge when on.
		canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, h / 2 - h / 10, paint);
	}
}
