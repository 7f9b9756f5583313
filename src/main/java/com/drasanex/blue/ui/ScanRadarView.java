/*
 * Draws a rotating radar image and places device labels at fixed slots around it. computePositions
 * runs in both constructors; it sizes everything from the screen width and precomputes 18 slot
 * margins. startScan clears the labels and taken slots and starts the animation. Each onDraw then
 * rotates the bitmap one degree and invalidates again until stopScan clears the flag.
 * addDeviceView styles a label, takes a random free slot and adds it at that slot's margins.
 */
package com.drasanex.blue.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.common.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class ScanRadarView extends RelativeLayout {

	private static final String TAG = ScanRadarView.class.getSimpleName();
	private Context context;
	private int screenWidth;
	private float scale;
	private int iconSize;
	private double innerRadius;
	private double middleRadius;
	private double outerRadius;
	private double innerAngle;
	private double middleAngle;
	private double outerAngle;
	/**
	 * One row per slot: left, top, right and bottom margins, where the last two are always 0.
	 */
	private int[][] positions = new int[18][4];
	private int currentIndex = 0;
	private float rotation = 0f;
	private boolean scanning = false;
	private Bitmap radarBitmap;
	/**
	 * Slot indexes that already hold a label. startScan clears it, and addDeviceView stops adding
	 * at 18.
	 */
	private List addedIndexes = new ArrayList();

	public ScanRadarView(Context context) {
		super(context);
		this.context = context;
		computePositions();
	}

	public ScanRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		computePositions();
	}

	// Places 18 device slots on three rings: 4 inner, 10 middle, 4 outer.
	private void computePositions() {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		scale = screenWidth / 720.0F;
		Logger.log(TAG, "screenWidth is " + screenWidth + ", Radio is " + scale);
		iconSize = screenWidth / 10;
		// Radii are computed in integer math before becoming doubles. On a 720-pixel screen the
		// inner radius is 360 * 95 / 360 = 95 and the icon 72. On 1080 the radius is 540 * 95 /
		// 360 = 142, truncated from 142.5.
		innerRadius = screenWidth / 2 * 95 / 360;
		middleRadius = screenWidth / 2 * 235 / 360;
		outerRadius = screenWidth / 2 * 310 / 360;

		if (radarBitmap == null) {
			radarBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.scan_radar_plain)).getBitmap();
			radarBitmap = DiskView.scaleBitmap(radarBitmap, 470.0, 470.0);
		}

		for (int i = 0; i < 18; i++) {
			if (i < 4) {
				// Slots 0 to 3 sit a quarter turn apart on the inner ring and slots 4 to 13 a
				// tenth of a turn apart on the middle ring. Each ring is turned by its own
				// constant.
				innerAngle = (i + 0) * 6.283185307179586 / 4.0 + 0.23561944901923448;
				// x grows with sine and y shrinks with cosine, so angle 0 points up and angles
				// turn clockwise. Then the icon width is taken from x and half of it from y.
				positions[i][0] = screenWidth / 2 + (int) (innerRadius * Math.sin(innerAngle)) - iconSize;
				positions[i][1] = screenWidth / 2 - (int) (innerRadius * Math.cos(innerAngle)) - iconSize / 2;
				positions[i][2] = 0;
				positions[i][3] = 0;
			} else if ((i > 3) && (i < 14)) {
				middleAngle = (i - 4) * 6.283185307179586 / 10.0 + 0.5340707511102648;
				positions[i][0] = screenWidth / 2 + (int) (middleRadius * Math.sin(middleAngle)) - iconSize;
				positions[i][1] = screenWidth / 2 - (int) (middleRadius * Math.cos(middleAngle)) - iconSize / 2;
				positions[i][2] = 0;
				positions[i][3] = 0;
			} else if ((i > 13) && (i < 18)) {
				switch (i) {
				case 14:
					outerAngle = 0.2827433388230814;
					break;
				case 15:
					outerAngle = 2.670353755551324;
					break;
				case 16:
					outerAngle = 3.9269908169872414;
					break;
				case 17:
					outerAngle = 5.811946409141117;
					break;
				}
				positions[i][0] = screenWidth / 2 + (int) (outerRadius * Math.sin(outerAngle)) - iconSize;
				positions[i][1] = screenWidth / 2 - (int) (outerRadius * Math.cos(outerAngle)) - iconSize / 2;
				positions[i][2] = 0;
				positions[i][3] = 0;
			}
		}
	}

	public void stopScan() {
		if (scanning) {
			scanning = false;
		}
	}

	// Picks a free slot; slots 0, 13 and 17 are only used once 15 slots are taken.
	private int getFreeSlotIndex() {
		// Each pass makes a new generator seeded from the current millisecond, so retries within
		// the same millisecond repeat the same number until the clock moves on.
		int slotIndex;
		do {
			Random random = new Random();
			random.setSeed(Calendar.getInstance().getTimeInMillis());
			slotIndex = random.nextInt(18);
		} while (addedIndexes.contains(slotIndex)
				|| ((slotIndex == 0 || slotIndex == 13 || slotIndex == 17) && addedIndexes.size() < 15));
		addedIndexes.add(slotIndex);
		return slotIndex;
	}

	public void addDeviceView(TextView textView) {

		// This guard keeps getFreeSlotIndex from looping forever.
		if (addedIndexes.size() == 18) {
			Logger.log(TAG, "Add New View Failed, addedIndexList is Full");
			return;
		}
		Logger.log(TAG, "Add New View Success, addIndexList size is " + addedIndexes.size());
		textView.setTextSize(12f);
		textView.setTextColor(this.getResources().getColor(android.R.color.white));

		Drawable drawable = getResources().getDrawable(R.drawable.circle_blueii);
		// Matching ignores case. Any other text keeps the Blue II icon set just above, and the
		// strips label is padded with spaces.
		if (textView.getText().toString().equalsIgnoreCase("Drasanex Blue II")) {
			drawable = getResources().getDrawable(R.drawable.circle_blueii);
		} else if (textView.getText().toString().equalsIgnoreCase("Drasanex Blue")) {
			drawable = getResources().getDrawable(R.drawable.circle_blue);
		} else if (textView.getText().toString().equalsIgnoreCase("LightStrips")) {
			textView.setText(" LightStrips ");
			drawable = getResources().getDrawable(R.drawable.circle_strips);
		}
		drawable.setBounds(0, 0, iconSize, iconSize);
		textView.setCompoundDrawables(null, drawable, null, null);

		currentIndex = getFreeSlotIndex();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(positions[currentIndex][0], positions[currentIndex][1], positions[currentIndex][2],
				positions[currentIndex][3]);
		textView.setLayoutParams(params);
		this.addView(textView);
	}

	public void startScan() {
		// Only a stopped view is reset, so calling this while scanning keeps the existing labels.
		// invalidate always runs, which starts the drawing.
		if (!scanning) {
			scanning = true;
			addedIndexes.clear();
			this.removeAllViews();
			rotation = 0f;
		}
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		// On a 720-pixel screen scale is 1 and the offset 125, so a 470-pixel bitmap spans 125 to
		// 595, centred on the pivot at 360.
		float offset = screenWidth * 125.0f / 720.0f;
		matrix.preScale(scale, scale);
		matrix.postTranslate(offset, offset);

		if (scanning) {
			// Rotates by the current angle, then adds one. The angle reaches exactly 360 after 360
			// frames and wraps to 0.
			matrix.postRotate(rotation++, screenWidth / 2, screenWidth / 2);
			canvas.drawBitmap(radarBitmap, matrix, null);
			if (rotation == 360.0f) {
				rotation = 0f;
			}
			this.invalidate();
		} else {
			matrix.postRotate(0.0f, screenWidth / 2, screenWidth / 2);
			canvas.drawBitmap(radarBitmap, matrix, null);
		}
	}
}
