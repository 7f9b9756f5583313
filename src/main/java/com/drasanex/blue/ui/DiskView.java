/*
 * Draws a round control disk and turns touches on it into values. The angle of a touch, measured
 * clockwise from 12 o'clock, becomes a hue, a kelvin value or a brightness, and the distance from
 * the centre decides which one. The mode, colour, temperature, brightness, switch and speed fields
 * hold the state. The setters and the touch handling both write these fields, redraw and call the
 * listener, so a listener must be set before setMode(2), setColor, setBrightness,
 * setColortemperature or any touch. onDraw reads the same fields on every frame. In mode 2 it
 * scales and rotates a prepared ring bitmap by time, and it keeps redrawing while the speed is
 * above zero.
 */
package com.drasanex.blue.ui;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.drasanex.blue.R;

/**
 * The control disk of the home screen. Angles run clockwise from 12 o'clock; with R = min(width,
 * height) / 2 around the view's centre, the outer ring spans 0.75 R to R, the brightness band 0.35 R
 * to 0.75 R and the centre lies below 0.35 R.
 * <p>
 * The ring picks the colour from the hue at the touched angle (mode 0), or the colour temperature,
 * 1700 K at the top rising clockwise to 6500 K (mode 1); in mode 2 it shows the turning colour-flow
 * ring and a tap on it starts the flow. setMode(3) is mode 1 for lights without colour temperature:
 * getMode() then returns 1, the ring is plain white and only the brightness changes. Touching or
 * dragging in the band sets the brightness, 0 at the top rising clockwise to 100. A tap on the
 * centre switches the light off, a long press on it asks for the timer.
 * <p>
 * Changes made from the code (setColor, setBrightness, setColortemperature, setMode(2)) tell the
 * listener just as the user's would.
 */
public class DiskView extends View {

	/** Told of the changes made on the disk or through its setters. */
	public interface onValueChangedListener {
		/**
		 * This view only ever passes false here, together with the mode current when the centre
		 * was tapped.
		 */
		void onSwitchStatusChanged(boolean on, int mode);

		/**
		 * Called by the long-press runnable once a press on the centre has lasted the system
		 * long-press timeout.
		 */
		void onLongClick();

		void onDelayChanged(int progress, long time);

		void onColorTemperatureChanged(int temperature);

		void onColorChanged(int color);

		void onBrightnessChanged(int brightness);

		/**
		 * Called by setMode(2) and by a tap on the ring that is released while in mode 2.
		 */
		void onColorFlowShow();
	}

	/**
	 * These limits map the 4800 K range onto the full 360° of the ring, which is 13.33 K per
	 * degree.
	 */
	private static final int MIN_TEMPERATURE = 1700;
	private static final int MAX_TEMPERATURE = 6500;
	/** Inner edge of the ring and outer edge of the centre, as fractions of the radius. */
	private static final float RING_RATIO = 0.75f;
	private static final float CENTRE_RATIO = 0.35f;
	private static final int FLOW_BITMAP_SIZE = 360;
	/**
	 * Seven stops with red at both ends, so the sweep closes without a seam. Equal spacing puts
	 * the stops 60° apart, matching the HSV hue that touch() builds from the touched angle.
	 */
	private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED};
	/** Colours of 1700 K, 4100 K and 6500 K. */
	private static final int[] TEMPERATURE_COLORS = {0xFFFF8A12, 0xFFFFD8A8, 0xFFEEF2FF};

	/**
	 * The zones of the disk a gesture can start in.
	 */
	private static final int TOUCH_RING = 1;
	private static final int TOUCH_BAND = 2;
	private static final int TOUCH_CENTRE = 3;

	/**
	 * Never 3, because setMode stores mode 3 as 1 with hasTemperature set to false.
	 */
	private int mode = 1;
	private boolean hasTemperature = true;
	private int color = Color.RED;
	private int brightness = 60;
	/**
	 * The default of 5000 K sits on the ring at 247.5°.
	 */
	private int colorTemperature = 5000;
	private boolean switchOn = true;
	/** Turning speed of the colour-flow ring in degrees per second. */
	private int speed;
	/**
	 * Null until createColorFlowBitmap runs; onDraw builds a plain hue ring the first time it
	 * draws mode 2 without one.
	 */
	private Bitmap colorFlowBitmap;
	private onValueChangedListener listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final ArgbEvaluator evaluator = new ArgbEvaluator();
	/**
	 * Fixed on ACTION_DOWN from the distance to the centre and kept until the next down, so a drag
	 * that wanders out of the band still sets the brightness.
	 */
	private int touchZone;
	/**
	 * Set by the long-press runnable so that the ACTION_UP which follows does not also switch the
	 * light off.
	 */
	private boolean longPressed;
	/**
	 * Posted on ACTION_DOWN in the centre and removed on ACTION_UP or ACTION_CANCEL, so it runs
	 * only if the finger stays down for the long-press timeout.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			listener.onLongClick();
		}
	};

	public DiskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Returns the bitmap scaled to width w and height h. */
	public static Bitmap scaleBitmap(Bitmap b, double w, double h) {
		// The doubles are truncated to int, so 99.9 gives 99; bitmap filtering is on.
		return Bitmap.createScaledBitmap(b, (int) w, (int) h, true);
	}

	public void setOnValueChangedListener(onValueChangedListener l) {
		listener = l;
	}

	/** 0 colour, 1 colour temperature, 2 colour flow; 3 is mode 1 without colour temperature. */
	public void setMode(int mode) {
		// Tested on the argument before mode 3 is folded into 1.
		hasTemperature = mode != 3;
		this.mode = mode == 3 ? 1 : mode;
		invalidate();
		if (mode == 2) {
			listener.onColorFlowShow();
		}
	}

	public int getMode() {
		return mode;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
		// Called even when the value is unchanged; touch() avoids repeated calls by comparing
		// first.
		listener.onColorChanged(color);
	}

	public int getColor() {
		return color;
	}

	/** Brightness from 0 to 100. */
	public void setBrightness(int b) {
		brightness = b;
		invalidate();
		listener.onBrightnessChanged(b);
	}

	public int getBrightness() {
		return brightness;
	}

	/** Colour temperature in kelvin. */
	public void setColortemperature(int t) {
		colorTemperature = t;
		invalidate();
		listener.onColorTemperatureChanged(t);
	}

	public int getColorTemperature() {
		return colorTemperature;
	}

	/** Shows the light on or off; does not tell the listener. */
	public void setSwitchState(boolean on) {
		switchOn = on;
		invalidate();
	}

	/** Turning speed of the colour-flow ring in degrees per second. */
	public void setSpeed(int speed) {
		this.speed = speed;
		invalidate();
	}

	/** Makes the colour-flow ring, a sweep through colors; may be called from any thread. */
	public void createColorFlowBitmap(int[] colors) {
		// Drawn at a fixed 360 px and scaled by onDraw, so the bitmap does not need remaking when
		// the view resizes.
		Bitmap bitmap = Bitmap.createBitmap(FLOW_BITMAP_SIZE, FLOW_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
		float c = FLOW_BITMAP_SIZE / 2f;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		// Same proportions as the ring in onDraw: with c = 180 the stroke is 45 px wide around
		// radius 157.5. That covers 135 to 180 px, which is 0.75 to 1 of the radius.
		p.setStrokeWidth(c * (1 - RING_RATIO));
		p.setShader(sweep(c, c, colors));
		new Canvas(bitmap).drawCircle(c, c, c * (1 + RING_RATIO) / 2, p);
		colorFlowBitmap = bitmap;
		// Uses postInvalidate rather than invalidate so the call also works off the UI thread.
		postInvalidate();
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	/** Angle of (x, y) around the centre, clockwise from 12 o'clock, 0 to 360. */
	private float angle(float x, float y) {
		// atan2(dx, -dy), with screen y pointing down, gives 0 at the top and grows clockwise. A
		// point right of the centre gives 90, one below gives 180, and one to the left gives -90,
		// which becomes 270.
		float a = (float) Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		return a < 0 ? a + 360 : a;
	}

	/** A sweep through colors starting at 12 o'clock. */
	private static Shader sweep(float cx, float cy, int[] colors) {
		SweepGradient gradient = new SweepGradient(cx, cy, colors, null);
		Matrix matrix = new Matrix();
		// SweepGradient starts at 3 o'clock; rotating its matrix by -90° moves the first colour to
		// 12 o'clock, matching angle().
		matrix.setRotate(-90, cx, cy);
		gradient.setLocalMatrix(matrix);
		return gradient;
	}

	private int temperatureColor(int t) {
		// Scaled so that 1700 K gives 0, 4100 K gives 1 and 6500 K gives 2, and each half blends
		// two neighbouring stops. For example, 5000 K gives f = 3300 × 2 / 4800 = 1.375, which is
		// 0.375 of the way from the 4100 K colour to the 6500 K colour.
		float f = (t - MIN_TEMPERATURE) * 2f / (MAX_TEMPERATURE - MIN_TEMPERATURE);
		if (f < 1) {
			// Temperatures below 1700 K clamp to the first colour, and on the next line
			// temperatures above 6500 K clamp to the last.
			return (Integer) evaluator.evaluate(Math.max(f, 0), TEMPERATURE_COLORS[0], TEMPERATURE_COLORS[1]);
		}
		return (Integer) evaluator.evaluate(Math.min(f - 1, 1), TEMPERATURE_COLORS[1], TEMPERATURE_COLORS[2]);
	}

	/** The colour the light shows in the current mode. */
	private int lightColor() {
		if (mode == 0) {
			return color;
		}
		// Mode 2 and mode-1 lights without temperature both show white.
		return mode == 1 && hasTemperature ? temperatureColor(colorTemperature) : Color.WHITE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = radius();
		float ringRadius = r * (1 + RING_RATIO) / 2;
		float ringWidth = r * (1 - RING_RATIO);
		// The shared paint carries its style, colour and shader from one draw to the next, so each
		// block sets what it needs before drawing.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(Color.WHITE);
		if (mode == 2) {
			if (colorFlowBitmap == null) {
				// Falls back to the hue ring when no flow colours have been given yet.
				createColorFlowBitmap(HUE_COLORS);
			}
			canvas.save();
			// The angle comes from the clock: speed 90 turns the ring a quarter turn per second,
			// and the modulo keeps the angle below 360.
			canvas.rotate(SystemClock.uptimeMillis() * speed / 1000f % 360, cx, cy);
			// The 360 px bitmap is scaled into the 2R square around the centre.
			canvas.drawBitmap(colorFlowBitmap, null, new RectF(cx - r, cy - r, cx + r, cy + r), paint);
			canvas.restore();
			if (speed > 0) {
				// Redraws about 25 times a second while the ring turns; at speed 0 the ring is
				// drawn once and stands still.
				postInvalidateDelayed(40);
			}
		} else {
			if (mode == 0) {
				paint.setShader(sweep(cx, cy, HUE_COLORS));
			} else if (hasTemperature) {
				paint.setShader(sweep(cx, cy, TEMPERATURE_COLORS));
			}
			canvas.drawCircle(cx, cy, ringRadius, paint);
			// Cleared so that the marker, band and centre draw in plain colours.
			paint.setShader(null);
			if (mode == 0 || hasTemperature) {
				// the marker of the chosen hue or temperature
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				// Mode 0 uses the hue of color as its angle, the inverse of touch(). Mode 1 maps
				// kelvin to degrees, so 4100 K gives 180°.
				double a = Math.toRadians(mode == 0 ? hsv[0] : (colorTemperature - MIN_TEMPERATURE) * 360f
						/ (MAX_TEMPERATURE - MIN_TEMPERATURE));
				// x uses sin and y subtracts cos, so angle 0 is at the top and angles run
				// clockwise, the same as angle().
				float mx = cx + (float) (ringRadius * Math.sin(a));
				float my = cy - (float) (ringRadius * Math.cos(a));
				paint.setStyle(Paint.Style.FILL);
				// Filled in the white still set on the paint, then outlined in dark grey.
				canvas.drawCircle(mx, my, ringWidth / 3, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(ringWidth / 12);
				paint.setColor(Color.DKGRAY);
				canvas.drawCircle(mx, my, ringWidth / 3, paint);
			}
		}
		// the brightness band: a grey track with an arc from the top as long as the brightness
		float bandRadius = r * (RING_RATIO + CENTRE_RATIO) / 2;
		// The band's centre line sits at 0.55 R; its 0.12 R stroke covers 0.49 R to 0.61 R, inside
		// the 0.35 R to 0.75 R touch band.
		RectF band = new RectF(cx - bandRadius, cy - bandRadius, cx + bandRadius, cy + bandRadius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.12f);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, bandRadius, paint);
		paint.setColor(lightColor());
		// Canvas arcs start at 3 o'clock, so -90 is the top; at 3.6° per percent, 50 % sweeps
		// 180°.
		canvas.drawArc(band, -90, brightness * 3.6f, false, paint);
		// the centre: the switch, showing the brightness while on
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF303030);
		// The centre disc is drawn at 0.9 of the centre radius, leaving a gap before the band.
		canvas.drawCircle(cx, cy, r * CENTRE_RATIO * 0.9f, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.03f);
		// The rim shows the light's colour while the light is on and grey while it is off.
		paint.setColor(switchOn ? lightColor() : Color.GRAY);
		canvas.drawCircle(cx, cy, r * CENTRE_RATIO * 0.9f, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(r * 0.15f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Because ascent is negative, subtracting half of ascent plus descent centres the text
		// vertically on cy.
		canvas.drawText(switchOn ? brightness + "%" : getContext().getString(R.string.disk_off), cx,
				cy - (paint.ascent() + paint.descent()) / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// Distance from the centre as a fraction of R: 1 is the edge of the disk, and 0.75 is
			// the inner edge of the ring.
			float d = (float) Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) / radius();
			if (d > 1) {
				// Returning false on down leaves the rest of this gesture to other views.
				return false;
			}
			// Stops a scrolling parent from taking over a drag that moves around the disk.
			getParent().requestDisallowInterceptTouchEvent(true);
			touchZone = d >= RING_RATIO ? TOUCH_RING : d >= CENTRE_RATIO ? TOUCH_BAND : TOUCH_CENTRE;
			longPressed = false;
			if (touchZone == TOUCH_CENTRE) {
				// The centre waits for the long-press timeout, while the ring and the band react
				// at once.
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			} else {
				touch(x, y, false);
			}
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (touchZone != TOUCH_CENTRE) {
				touch(x, y, true);
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPress);
			// A short tap on the centre only switches the light off; the on state comes back only
			// through setSwitchState.
			if (touchZone == TOUCH_CENTRE && !longPressed) {
				switchOn = false;
				invalidate();
				listener.onSwitchStatusChanged(false, mode);
			} else if (touchZone == TOUCH_RING && mode == 2) {
				// In mode 2 the ring reacts only when the finger is released, not on down or move.
				listener.onColorFlowShow();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the pending long press and changes nothing else.
			removeCallbacks(longPress);
			return true;
		default:
			return true;
		}
	}

	/** Sets the brightness or the ring's value from a touch at (x, y); tells only of changes. */
	private void touch(float x, float y, boolean drag) {
		float a = angle(x, y);
		if (touchZone == TOUCH_BAND) {
			// 3.6° per percent, rounded: 178° gives 49 and 359° gives 100.
			int b = Math.round(a / 3.6f);
			// For example, at 98 % a drag across the top to 5° gives 1; the gap of 97 is over 50,
			// so the value is held at 100.
			if (drag && Math.abs(b - brightness) > 50) {
				// a drag across the top stops at 0 or 100 instead of jumping to the other end
				b = brightness > 50 ? 100 : 0;
			}
			// Only real changes reach the setter, so small moves within one step do not repeat
			// listener calls.
			if (b != brightness) {
				setBrightness(b);
			}
		} else if (mode == 0) {
			// Full saturation and value, so the ring sets only the hue.
			int c = Color.HSVToColor(new float[] {a, 1, 1});
			if (c != color) {
				setColor(c);
			}
		} else if (mode == 1 && hasTemperature) {
			// For example, 90° gives 1700 + round(1200) = 2900 K, and 180° gives 4100 K.
			int t = MIN_TEMPERATURE + Math.round(a * (MAX_TEMPERATURE - MIN_TEMPERATURE) / 360);
			if (t != colorTemperature) {
				setColortemperature(t);
			}
		}
	}
}
