/*
 * Draws a control overlay at a touch point, with its state set from outside through public fields
 * and setters. current_x and current_y fix where the images go, and flag picks which of the four
 * direction images is drawn opaque. type chooses between a colour dial whose arrow turns by angle
 * and a brightness ring whose cursor turns by angleb. updateColor turns angle into an HSV colour,
 * while updateBrightness and setBrightness keep brightness and angleb in step as brightness =
 * angleb / 180. The bitmaps are decoded once, on the first draw or the first size query.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;

import com.drasanex.blue.R;

public class YeelinkControlView extends View {
	

	public static final int CONTROL_NONE = -1;
	public static final int CONTROL_COLOR = 0;
	public static final int CONTROL_BRIGHTNESS = 1;
	
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int UP = 3;
	public static final int DOWN = 4;
	public static final int CENTER = 5;
	
	private static GestureDetector detector;
	private Bitmap left,top,right,bottom,cursor,gq,gq1;
	private Bitmap center,arrow;
	private float current_x = 20;
	private float current_y = 20;
	private float lineX, lineY;
	/**
	 * Compared with LEFT, RIGHT, UP and DOWN in onDraw; with its initial 0 or with CENTER, no
	 * direction image is drawn.
	 */
	public int flag = 0;
	/**
	 * Colour dial rotation in degrees with no bound; updateColor reduces it to a hue.
	 */
	public float angle = 0;
	/**
	 * Brightness cursor rotation in degrees, kept in 0..180 by the gesture listener's clamp and by
	 * setBrightness for brightness 0 to 1.
	 */
	public float angleb = 0;
	public int type = CONTROL_NONE;
	private int color;
	private float brightness;
	private Matrix rotate = new Matrix();
	public float hsv[];
	int i = 0;
	int ii = 0;
	


	public float getCurrent_x() {
		return current_x;
	}


	public void setCurrent_x(float current_x) {
		this.current_x = current_x;
	}


	public YeelinkControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Keyed on top alone: all nine bitmaps are decoded together, so a non-null top means the rest
	 * are loaded.
	 */
	private void initIfNecessary() {
		if (top == null) {
			gq = BitmapFactory.decodeResource(getResources(), R.drawable.d006);
			gq1 = BitmapFactory.decodeResource(getResources(), R.drawable.guangquan1);
			left = BitmapFactory.decodeResource(getResources(), R.drawable.d002);
			top = BitmapFactory.decodeResource(getResources(), R.drawable.d003);
			right = BitmapFactory.decodeResource(getResources(), R.drawable.d004);
			bottom = BitmapFactory.decodeResource(getResources(), R.drawable.d005);
			center = BitmapFactory.decodeResource(getResources(), R.drawable.b002);
			arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			cursor = BitmapFactory.decodeResource(getResources(), R.drawable.b001);
		}
	}
	
	public float getCurrent_y() {
		return current_y;
	}


	public void setCurrent_y(float current_y) {
		this.current_y = current_y;
	}


	/**
	 * All images share one origin taken from the size of center: centred on current_x and ending
	 * 20 px below current_y. For a 200 px tall image at current_y 500, centerY is 320. The bitmaps
	 * must be loaded first, which onDraw does before calling this.
	 */
	public void updateCenter(){
		centerX = getCurrent_x() - center.getWidth()/2;
		centerY = getCurrent_y() - center.getHeight() + 20;
	}
	
	private float centerX;
	private float centerY;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initIfNecessary();
		updateCenter();
		init();
		// p dims the unselected direction images to alpha 30, and p1 draws the selected one
		// opaque.
		Paint p = new Paint();
		p.setAlpha(30);
		
		Paint p1 = new Paint();
		p1.setAlpha(0xFF);
		
		if(flag == UP){
			canvas.drawBitmap(left, centerX, centerY, p);
			canvas.drawBitmap(right, centerX, centerY, p);
			canvas.drawBitmap(top, centerX, centerY, p1);
			canvas.drawBitmap(bottom, centerX, centerY, p);
		}else if(flag == DOWN){
			canvas.drawBitmap(left, centerX, centerY, p);
			canvas.drawBitmap(right, centerX, centerY, p);
			canvas.drawBitmap(top, centerX, centerY, p);
			canvas.drawBitmap(bottom, centerX, centerY, p1);
		}else if(flag == LEFT){
			canvas.drawBitmap(left, centerX, centerY, p1);
			canvas.drawBitmap(right, centerX, centerY, p);
			canvas.drawBitmap(top, centerX, centerY, p);
			canvas.drawBitmap(bottom, centerX, centerY, p);
		}else if(flag == RIGHT){
			canvas.drawBitmap(left, centerX, centerY, p);
			canvas.drawBitmap(right, centerX, centerY, p1);
			canvas.drawBitmap(top, centerX, centerY, p);
			canvas.drawBitmap(bottom, centerX, centerY, p);
		}
		
		
		if(type==CONTROL_BRIGHTNESS){
			canvas.drawBitmap(gq, centerX, centerY, p1);
			canvas.drawBitmap(gq1, centerX, centerY, p1);
			canvas.save();
			// The pivot current_y - height / 2 + 20 is the vertical middle of the image when it is
			// as tall as center, so the cursor turns about the overlay's centre.
			canvas.rotate(angleb, current_x, current_y - cursor.getHeight()/2 + 20);
			canvas.drawBitmap(cursor, centerX, centerY, p1);
			canvas.restore();
		}else{
			canvas.drawBitmap(center, centerX, centerY, p1);
			canvas.save();
			canvas.rotate(angle, current_x, current_y - arrow.getHeight()/2 + 20);
			canvas.drawBitmap(arrow, centerX, centerY, p1);
			canvas.restore();
		}
		
		
		
		
	}
	
    /**
     * Runs on every draw and replaces hsv with a zeroed array.
     */
    private void init() {
		hsv = new float[3];
		lineX = centerX;
		lineY = centerY + center.getHeight()/2 ;
	}




	/**
	 * Both size queries load the bitmaps first, so they work before the first draw.
	 */
	public int getXwidth() {
		initIfNecessary();
		return top.getWidth();
	}
	
	public int getYHeight() {
		initIfNecessary();
		return top.getHeight();
	}



	public void updateColor(){
		// Adding 360000 keeps the sum positive for angles down to -360000 before the modulo, and
		// the hue is the angle shifted by 90 degrees: angle -100 gives (359900 + 90) % 360 = 350.
		float angle_1 = angle + 360000;
		if(hsv == null)hsv = new float[3];
		hsv[0] = (angle_1+90) % 360;
		hsv[1] = 1;
		// Value runs from 0.4 at brightness 0 to 0.6 at brightness 1, at full saturation.
		hsv[2] = 0.4f + getBrightness()/5;
		setColor(Color.HSVToColor(hsv));
	}
	
	public void updateBrightness(){
		// angleb 90 gives brightness 0.5; setBrightness then writes angleb back as 90 and
		// schedules a redraw.
		setBrightness(angleb/180);
	}



	public int getColor() {
		return color;
	}


	public void setColor(int color) {
		this.color = color;
	}


	public float getBrightness() {
		return brightness;
	}


	public void setBrightness(float brightness) {
		this.angleb = 180f * brightness;
		invalidate();
		this.brightness = brightness;
	}

}
