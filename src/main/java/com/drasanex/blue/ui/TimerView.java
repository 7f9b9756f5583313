/*
 * Draws one column of a time picker and lets a vertical drag change its value. The index show
 * picks a string from hours or minute, and each onDraw rebuilds three TextViews around it through
 * initIfNecessary, renders them to bitmaps with getDrawable and paints the centre one. The top and
 * bottom neighbours, skewed into trapezoids, appear only while isShow is set during a gesture.
 * Touches reach onTouchEvent, which handles lift and cancel itself and passes every event to a
 * GestureDetector: onDown saves show as lastShow, and onScroll recomputes show from the drag
 * distance. A registered listener hears the centre text on every draw, and the text of the most
 * recent draw when the gesture ends.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drasanex.blue.R;

import java.util.Calendar;
import java.util.Timer;

/**
 * A single scrolling picker column for hour, minute or second, chosen by the timeUnit styleable
 * attribute. It draws the previous, current and next values and reports the current one to a
 * listener.
 */
public class TimerView extends View implements GestureDetector.OnGestureListener {

	public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int SECOND = 2;
    private Bitmap bit;
    private int second;
    /**
     * Centre text from the most recent onDraw; getTime and onFinish return this, so after setTime
     * it changes only once the view has redrawn.
     */
    private String time;
    /**
     * onValueChaged fires on every draw with the centre text. onFinish fires when the finger
     * lifts or the gesture is cancelled.
     */
    public interface onValueChaged{
    	public void onValueChaged(String s);
    	public void onFinish(String s);
    }
    private onValueChaged valueChaged;
    private int mAscent;
    private Timer timer;
	public boolean touch = false;
	/**
	 * Indices 0 to 23 hold two-digit labels and index 24 holds the unset marker, so show 24 means
	 * no hour is chosen.
	 */
	private String[] hours = new String[25];
    /**
     * Shared by minutes and seconds: 0 to 59 are two-digit labels and 60 is the unset marker.
     */
    private String[] minute = new String[61];
    /**
     * Current index into hours or minute; the constructor, setTime and onScroll write it, and
     * initIfNecessary reads it on every draw.
     */
    private int show = 1;
	private int type = HOUR;
	/**
	 * Value of show when the current gesture began; onScroll measures every offset from it, not
	 * from the previous scroll event.
	 */
	private int lastShow = show;
	private TextView top = null;
	private TextView center = null;
	/**
	 * Unit label chosen from type in the constructor and drawn near the lower right of the centre
	 * value.
	 */
	private String drawStr = "";
    private TextView bottom = null;
    /**
     * Set by onDown, cleared by a single tap or by lift or cancel; onDraw paints the top and
     * bottom neighbours only while it is true.
     */
    private boolean isShow = false;
    /**
     * Alpha for the centre bitmap: 255 while a gesture is active, 100 otherwise.
     */
    private int alpha = 100;
    private float textX = 0;
    private float textY = 0;
    public void addOnValueChaged(onValueChaged v){
    	this.valueChaged = v;
    }
    
    public String getTime() {
		return time;
	}

	/**
	 * Field initialisers run after the View constructor, so getContext() already returns the
	 * context here.
	 */
	private GestureDetector detector = new GestureDetector(getContext(),this);

    private Paint mPaint = new Paint();
    
    public TimerView(Context context,AttributeSet attr) {
        super(context,attr);
        mPaint.setStyle(Paint.Style.FILL);
        TypedArray arrayType = context.obtainStyledAttributes(attr, R.styleable.TimerView);
        // Reads the timeUnit attribute of R.styleable.TimerView. If it is missing, the column
        // defaults to HOUR.
        type = arrayType.getInt(R.styleable.TimerView_timeUnit, HOUR);
        arrayType.recycle();
        
       
        // The current clock field is loaded into show, but setTime("--") at the end replaces it
        // with the unset index, so a new column starts at 24 or 60.
        Calendar calendar = Calendar.getInstance();
        if(type == HOUR){
        	show = calendar.get(Calendar.HOUR_OF_DAY);
        	drawStr="Hour";
        }else if(type == MINUTE){
        	show = calendar.get(Calendar.MINUTE);
        	drawStr="Minute";
        }else{
        	show = calendar.get(Calendar.SECOND);
        	drawStr="Second";
        }
        initIfNecessary();
        setTime("--");
    }

	/**
	 * The guard covers only the label arrays; the three TextViews are created anew on each call,
	 * so each draw renders labels for the current show.
	 */
	private void initIfNecessary() {
        // The arrays are filled on the first call only; values below 10 get a leading zero, so 7
        // becomes "07".
        if(hours[0]==null){
        	for(int i=0; i<24; i++){
        		if(i<10){
        			hours[i] = "0"+i;
        		}else{
        			hours[i] = ""+i;
        		}
        	}
        	hours[24] = "- -";
        	
        	for(int i=0; i<60; i++){
        		if(i<10){
        			minute[i] = "0"+i;
        		}else{
        			minute[i] = ""+i;
        		}
        	}
        	minute[60] = "- -";
        }
        top = new TextView(getContext());
    	top.setWidth(200);
    	top.setHeight(140);
    	top.setTextSize(50);
    	top.setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
    	top.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.time_top));
    	top.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Top shows the previous value: show 0 wraps to 23 for hours and 59 otherwise, and any
        // other show uses minute[show-1], which holds the same strings as hours for indices 0 to
        // 23.
        if(show == 0){
        	switch (type) {
			case HOUR:
				top.setText(hours[23]);
				break;
			case MINUTE:
				top.setText(minute[59]);
				break;
			case SECOND:
				top.setText(minute[59]);
				break;
			default:
				break;
			}
        }else{
        	// A negative show is moved to 1 before it is used as an index, so top reads "00".
        	if(show<0){
        		show = 1;
        	}
        	top.setText(minute[show-1]);
        }
        
        center = new TextView(getContext());
        center.setWidth(200);
        center.setHeight(200);
        center.setTextSize(50);
        center.setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
        center.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.time_top));
        center.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // The centre is the selected value itself, including the "- -" marker when show is unset.
        if(type==HOUR){
        	center.setText(hours[show]);
        }else{
        	center.setText(minute[show]);
        }
        
        bottom = new TextView(getContext());
        bottom.setWidth(200);
        bottom.setHeight(140);
        bottom.setTextSize(50);
        bottom.setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
        bottom.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.time_top));
        bottom.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Bottom shows the next value, wrapping the last one to 0. An unset value leaves bottom
        // without text.
        switch (type) {
		case HOUR:
			if(show==23){
        		bottom.setText(hours[0]);
        	}else{
        		if(show!=24)
        		bottom.setText(hours[show+1]);
        	}
			break;
		case MINUTE:
			if(show==59){
        		bottom.setText(minute[0]);
        	}else{
        		if(show!=60)
        		bottom.setText(minute[show+1]);
        	}
			break;
		case SECOND:
			if(show==59){
        		bottom.setText(minute[0]);
        	}else{
        		if(show!=60)
        		bottom.setText(minute[show+1]);
        	}
			break;
		default:
			break;
		}
        System.gc();
	}

    
	/**
	 * Each draw rebuilds the labels, draws the unit name, then the centre value, and while isShow
	 * is set the neighbours above and below it.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		initIfNecessary();
		center.draw(canvas);
		// center is a fresh TextView that is not in any layout, so getX() and getY() are 0 and the
		// label lands at (190, 330), right-aligned inside the lower part of the centre bitmap.
		textX = center.getX()+190;
		textY = center.getY()+330;
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setTextSize(22);
		p.setAlpha(100);
		p.setTextAlign(Paint.Align.RIGHT);
		p.setColor(Color.WHITE);
		canvas.drawText(drawStr, textX, textY, p);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		Bitmap bitmap1 = getDrawable(center);
		Bitmap bitmap = getDrawable(top);
		p.setAlpha(alpha);
		// The centre bitmap sits 5 px below the top bitmap's height; with top set to 140 px it
		// spans y = 145 to 345.
		canvas.drawBitmap(bitmap1, 0, bitmap.getHeight()+5, p);
		// time and the value callback are refreshed on every draw, not only when show changes.
		time = center.getText()+"";
		if(valueChaged !=null){
			valueChaged.onValueChaged(time);
		}
		
		if(isShow){
			Bitmap bitmap2 = getDrawable(bottom);
			
			// The points trace the bitmap clockwise from y = 10; dst pulls the two upper corners
			// in by 15 px, so top is drawn as a trapezoid narrowing upward.
			float[] src =  { 0, 10,  // 这里根据图片按照顺时针方向测坐标比较顺手  
		                           bitmap.getWidth(), 10,
		                          bitmap.getWidth(), bitmap.getHeight(),   
		                          0,  bitmap.getHeight(), }; 
		                          float[] dst =  { 15, 10,
		                                   bitmap.getWidth()-15, 10,   
		                                   bitmap.getWidth(), bitmap.getHeight(),  
		                                   0,  bitmap.getHeight(), };  
		                          // 配置矩阵   
		                          Matrix mMatrix = new Matrix();  
		                          // src.length >> 1 is 4, the number of point pairs, which gives
		                          // setPolyToPoly a full perspective mapping.
		                          mMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1); // 注意这里“src.length >> 1” 是移位哟。  
		                          canvas.setDrawFilter(new PaintFlagsDrawFilter(0,  
		                                   Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));  
		                          // Neighbours are drawn at alpha 50, fainter than the centre.
		                          p.setAlpha(50);
		                          canvas.drawBitmap(bitmap, mMatrix, p);
		                          // The shift is top height + centre height + 13, 140 + 200 + 13 =
		                          // 353, so bottom starts 8 px below the centre's lower edge at
		                          // 345 and ends at 493, inside the 600 px measured height.
		                          canvas.translate(0, bitmap.getHeight()+bitmap1.getHeight()+10+3);
		                          // Here the lower corners move in by 15 px instead, mirroring the
		                          // top trapezoid.
		                          float[] dst1 =  { 0, 10,  // 这里根据图片按照顺时针方向测坐标比较顺手  
		                                  bitmap2.getWidth(), 10,
		                                 bitmap2.getWidth()-15, bitmap2.getHeight(),   
		                                 15,  bitmap2.getHeight(), };
		                          float[] src1 =  { 0, 10,
		                                  bitmap2.getWidth(), 10,   
		                                  bitmap2.getWidth(), bitmap2.getHeight(),  
		                                  0,  bitmap2.getHeight(), };  
		                                                              // 配置矩阵   
		                                                              Matrix mMatrix1 = new Matrix();  
		                                                              mMatrix1.setPolyToPoly(src1, 0, dst1, 0, src1.length >> 1); // 注意这里“src.length >> 1” 是移位哟。  
		                                                              p.setAlpha(50);
		                          canvas.drawBitmap(bitmap2, mMatrix1, p);
	                          
		}
	}
	
	/**
	 * Renders a view that is not in a layout: it is measured with no limit, laid out at its
	 * natural size and drawn, and the result is a mutable ARGB_8888 copy of its drawing cache,
	 * which is then released. The view needs a non-zero size, since Bitmap.createBitmap rejects a
	 * zero width or height.
	 */
	public static Bitmap getDrawable(View view) {  
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec  
                .UNSPECIFIED);  
		view.measure(spec, spec);  
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
		
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),  
				view.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas c = new Canvas(returnedBitmap);  
		c.translate(-view.getScrollX(), -view.getScrollY());  
		view.draw(c);  
		view.setDrawingCacheEnabled(true);  
		Bitmap cacheBmp = view.getDrawingCache();  
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);  
		view.destroyDrawingCache();  
		BitmapDrawable bmpDrawable =new BitmapDrawable(viewBmp);  
		return bmpDrawable.getBitmap();
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger, or a cancel when a parent takes the gesture, ends the gesture here
		// rather than in a detector callback. It hides the neighbours, dims the centre and reports
		// the final time.
		if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
			// invalidate only schedules a redraw, so alpha set after it still applies in that
			// draw.
			isShow = false;
			touch = false;
			this.invalidate();
			alpha = 100;
			if(valueChaged !=null){
				valueChaged.onFinish(time);
			}
		}
		// The detector's result is returned; because onDown returns true for an accepted press,
		// the view keeps receiving the move and up events that follow.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new down is ignored while a gesture is active. touch is cleared on ACTION_UP or
		// ACTION_CANCEL.
		if(touch)
			return false;
		// lastShow anchors the whole drag, and isShow with full alpha makes the neighbours and a
		// bright centre appear on the next draw.
		alpha = 255;
		touch = true;
		lastShow = show;
		isShow = true;
		center.setAlpha(0xFF);
		invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap without a drag hides the neighbours but leaves touch set; the ACTION_UP handling in
	 * onTouchEvent clears it.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		isShow = false;
		alpha = 100;
		invalidate();
		return true;
	}

	/**
	 * Each step is 30 px of vertical travel measured from the down event e1: dragging down lowers
	 * the value and dragging up raises it, wrapping at 24 or 60. Adding 2400 before the modulo
	 * keeps the sum positive for drags of up to 2400 steps. For example, an hour column at
	 * lastShow 2 dragged down 90 px gives (2 + 2400 - 3) % 24 = 23.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		show+=2400;
		if(type == HOUR){
			if(e2.getY()-e1.getY()>0){
				show = (int) ((lastShow+2400-Math.abs((e2.getY()-e1.getY())/30))%24);
			}else{
				show = (int) ((lastShow+Math.abs((e2.getY()-e1.getY())/30))%24);
			}
		}else{
			if(e2.getY()-e1.getY()>0){
				// The cast comes after the modulo, so fractions are cut off: a minute column at 5
				// dragged up 95 px gives 8.17, shown as 8, and an unset column (60) dragged up 30
				// px gives 61 % 60 = 1.
				show = (int) ((lastShow+2400-Math.abs((e2.getY()-e1.getY())/30))%60);
			}else{
				show = (int) ((lastShow+Math.abs((e2.getY()-e1.getY())/30))%60);
			}
		}
		invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Flings have no effect; only the distance seen in onScroll moves the value.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}
	
	
	/**
	 * The fixed 200 by 600 size holds the three bitmaps stacked in onDraw, which reach y = 493.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	// The view is always 200 wide, whatever the spec says.
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode != MeasureSpec.EXACTLY) {
			int result = getPaddingLeft() + 200 + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				Math.min(result, specSize);
			}
		}
		return 200;
	}
	
	// The view is always 600 high, whatever the spec says.
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		mAscent = (int) mPaint.ascent();
		if (specMode != MeasureSpec.EXACTLY) {
			int result = (int) (-mAscent + mPaint.descent()) + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				Math.min(result, specSize);
			}
		}
		return 600;
	}

	/**
	 * Goes through the string path, so 5 becomes "5" and parses back to index 5.
	 */
	public void setTime(int time) {
		setTime(String.valueOf(time));
	}
	/**
	 * Any text other than "--" must parse as an int in 0..23 for hours or 0..59 otherwise, because
	 * initIfNecessary uses it directly as an array index; non-numeric text throws
	 * NumberFormatException.
	 */
	public void setTime(String time) {
		if(time.equals("--")){
			if(type==HOUR){
				show = 24;
			}else{
				show = 60;
			}
			this.invalidate();
		}else
		{
			show = Integer.valueOf(time);
			this.invalidate();
		}
		
	}

	@Override
	public float getX() {
		return super.getX();
	}

	@Override
	public float getY() {
		return super.getY();
	}
	
	
}
