/*
 * A circular ImageView that draws a ring of coloured arcs on a canvas rotated by the current
 * angle, and can spin that ring. With no colour list it draws three fixed 120° arcs (red, yellow,
 * green) and skips the image itself. Given a list via setColors, each entry's arc spans its share
 * of 360°, and then the image is drawn. startCricle and the runnable re-post each other every 100
 * ms while spinning is set, until stopCricle clears it.
 */
package com.drasanex.blue.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

public class RingImageView extends ImageView {

    private float angle = 0;
    private boolean spinning = false;
    private Handler handler = new Handler();
    /**
     * Only continues the loop when spinning is still true, so after stopCricle the already posted
     * tick runs once, does nothing and ends the animation.
     */
    private Runnable run = new Runnable() {
        public void run() {
            if (spinning) {
                startCricle();
                invalidate();
            }
        }
    };

    private Paint mPaint = new Paint();
    /**
     * Each key's getI() gives the arc colour and each value its weight; arcs are drawn in list
     * order, clockwise from 0°.
     */
    private ArrayList<Map.Entry<MyInt, Integer>> colors;

    private Context context;

    private int mAscent;

    public RingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        spinning = false;
        handler = new Handler();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Rotation pivots on (width/2, width/2), which is the centre only because onMeasure forces
        // a square 500×500 view.
        int bigR = getWidth() / 2;
        canvas.rotate(angle, bigR, bigR);
        int innerR = dip2px(context, 83);
        int strokeW = dip2px(context, 10);
        // Inset 70 px on every side, so in a 500 px view the ring's centre line runs from 70 to
        // 430.
        RectF oval = new RectF(70, 70, getWidth() - 70, getWidth() - 70);


        if (colors == null) {
            mPaint.setStrokeWidth(strokeW + 5);

            mPaint.setColor(Color.RED);
            canvas.drawArc(oval, 0, 120, false, mPaint);
            mPaint.setColor(Color.YELLOW);
            canvas.drawArc(oval, 120, 120, false, mPaint);
            mPaint.setColor(Color.GREEN);
            canvas.drawArc(oval, 240, 120, false, mPaint);
        } else {

            int l = getColors().size();
            float all = 0;
            float axis = 1;
            if (l != 0) {
                // only entries of at least 20 count towards the full circle
                for (Map.Entry<MyInt, Integer> entryy : colors) {
                    if (entryy.getValue() >= 20)
                        all += (float) entryy.getValue();
                }
                // Degrees per unit of weight. For values 30, 60 and 10, all is 90 and axis is 4,
                // giving arcs of 120° and 240°, with the 10 skipped. An empty list leaves axis at
                // 1 and draws no arcs.
                axis = 360 / all;
            }

            // Scaled up here and divided by 100 again below, so each sweep is value × 360 / all.
            axis *= 100;


            float start = 0;
            for (int i = 0; i < l; i++) {
                // entries below 20, left out of the total, are not drawn either
                if (getColors().get(i).getValue() < 20)
                    continue;
                mPaint.setColor(this.getColors().get(i).getKey().getI());
                mPaint.setStrokeWidth(strokeW + 5);
                canvas.drawArc(oval, start, getColors().get(i).getValue() * axis / 100, false, mPaint);
                start += getColors().get(i).getValue() * axis / 100;
            }
            canvas.save();

            super.onDraw(canvas);
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 83 dp at density 1.5 gives
        // 124.5 + 0.5, so 125.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    // the computed size is ignored; the view is always 500 px wide
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {

            result = 200 + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return 500;
    }

    // the computed size is ignored; the view is always 500 px high
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        mAscent = (int) mPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = (int) (-mAscent + mPaint.descent()) + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return 500;
    }

    public ArrayList<Map.Entry<MyInt, Integer>> getColors() {
        return colors;
    }

    public void setColors(ArrayList<Map.Entry<MyInt, Integer>> c) {
        this.colors = c;
    }

    public void startCricle() {
        spinning = true;
        // Advances one degree per tick, wrapping at 360. Removing the pending callback first keeps
        // repeated calls from starting parallel loops.
        angle = (angle + 1) % 360;
        handler.removeCallbacks(run);
        handler.postDelayed(run, 100);
    }

    public void stopCricle() {
        // Keeps the current angle, so a later startCricle resumes from it.
        spinning = false;
    }
}
