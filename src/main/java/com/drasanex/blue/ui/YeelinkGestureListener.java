/*
 * Turns gestures into changes on a YeelinkControlView and reports them to a Handler. Each report
 * is a Message whose what is the view's colour and whose obj is CONTROL_COLOR or
 * CONTROL_BRIGHTNESS. A press places and shows the overlay, and the first scroll after the mode is
 * cleared picks colour or brightness by its main axis. Later scrolls turn the dial or the cursor.
 * A double tap toggles brightness, a long press resets to grey at full brightness, and a single
 * tap hides the overlay and clears the mode.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class YeelinkGestureListener extends GestureDetector.SimpleOnGestureListener {

    private YeelinkControlView view;
    private Context context;
    private Handler handler;
    /**
     * Fixed bounds that onDown uses to keep the overlay inside the screen; they are not read from
     * the device.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;

    public YeelinkGestureListener(YeelinkControlView view,Context context,Handler handler) {
        this.view = view;
        this.context = context;
        this.handler = handler;
    }

    private MotionEvent lastE;

    /**
     * Brightness toggles between its two ends: exactly 0 goes to 1, and anything else goes to 0.
     * angle is reset, but updateColor is not called, so the message carries the colour stored
     * before the tap.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.angle = 0;
        if (view.getBrightness() == 0)
            view.setBrightness(1f);
        else
            view.setBrightness(0f);
        view.invalidate();
        Message m = new Message();
        m.what = view.getColor();
        m.obj = YeelinkControlView.CONTROL_BRIGHTNESS;
        handler.sendMessage(m);
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        view.setVisibility(View.VISIBLE);
        float x = e.getX();
        float y = e.getY();
        // Each clamp tests the raw touch point, so when two clamps apply on one axis the later one
        // wins. For a 300 px wide overlay, x is held in 150..570: a touch at 700 gives 700 + 150
        // >= 720, so x = 570.
        if (e.getX() < view.getXwidth() / 2) {
            x = view.getXwidth() / 2;
        }

        // Vertically the touch may come no nearer the top than half the height plus 150 px.
        if (e.getY() < view.getYHeight() / 2 + 150) {
            y = view.getYHeight() / 2 + 150;
        }


        if (e.getX() + view.getXwidth() / 2 >= screenWidth) {
            x = screenWidth - view.getXwidth() / 2;
        }
        if (e.getY() + view.getYHeight() / 2 > screenHeight ) {
            y = screenHeight - view.getYHeight() / 2;
        }
        view.setCurrent_x(x);
        view.setCurrent_y(y);
        view.invalidate();
        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Resets to grey at full brightness and reports CONTROL_COLOR. With angle at 180, the next
     * colour scroll starts near hue (180 + 90) % 360 = 270.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        view.angle = 180;
        view.setColor(Color.GRAY);
        view.setBrightness(1.0f);
        view.invalidate();
        Message m = new Message();
        m.what = view.getColor();
        m.obj = YeelinkControlView.CONTROL_COLOR;
        handler.sendMessage(m);
    }

    /**
     * The distances from GestureDetector are the previous position minus the current one, so a
     * positive distanceX1 means the finger moved left and a positive distanceY1 means it moved up.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX1, float distanceY1) {
        if (lastE == null)
            lastE = e1;
        int s = 0;
        float distanceX = Math.abs(distanceX1);
        float distanceY = Math.abs(distanceY1);
        // The mode is fixed by the first scroll's dominant axis and kept until a single tap resets
        // type to CONTROL_NONE.
        if (view.type == YeelinkControlView.CONTROL_NONE) {
            if (distanceX > distanceY) {
                view.type = YeelinkControlView.CONTROL_COLOR;
            } else {
                view.type = YeelinkControlView.CONTROL_BRIGHTNESS;
            }
        }
        // In colour mode a move to the left turns the dial by +|dx| / 2 degrees and a move to the
        // right by -|dx| / 2; s stays 0 here.
        if (view.type == YeelinkControlView.CONTROL_COLOR) {
            if (distanceX1 > 0) {
                view.flag = YeelinkControlView.LEFT;
            } else {
                view.flag = YeelinkControlView.RIGHT;
            }
        } else {
            // In brightness mode an event that moves more than 20 px vertically adds 10 degrees:
            // 30 px up gives angleb += 30 / 3 + 10 = 20.
            if (distanceY > 20) {
                s = 10;
            }
            if (distanceY1 > 0) {
                view.flag = YeelinkControlView.UP;
            } else {
                view.flag = YeelinkControlView.DOWN;
            }
        }

        switch (view.flag) {
            case YeelinkControlView.LEFT:
                view.angle += distanceX / 2 + s;
                break;
            case YeelinkControlView.RIGHT:
                view.angle -= distanceX / 2 + s;
                break;
            case YeelinkControlView.UP:
                view.angleb += distanceY / 3 + s;
                // angleb is clamped to 0..180, the range that updateBrightness maps to brightness
                // 0..1.
                if (view.angleb > 180)
                    view.angleb = 180;
                if (view.angleb < 0)
                    view.angleb = 0;
                break;
            case YeelinkControlView.DOWN:
                view.angleb -= distanceY / 3 + s;
                if (view.angleb > 180)
                    view.angleb = 180;
                if (view.angleb < 0)
                    view.angleb = 0;
                break;
            default:
                break;
        }

        view.invalidate();
        lastE = e2;
        Message m = new Message();
        m.what = view.getColor();
        // Colour mode recomputes the colour before filling what, so the message carries the new
        // colour; brightness mode leaves the colour unchanged, and obj marks the change as
        // brightness.
        if (view.type == YeelinkControlView.CONTROL_COLOR) {
            m.obj = YeelinkControlView.CONTROL_COLOR;
            view.updateColor();
            m.what = view.getColor();
            handler.sendMessage(m);
        } else {
            m.obj = YeelinkControlView.CONTROL_BRIGHTNESS;
            view.updateBrightness();
            handler.sendMessage(m);
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Hides the overlay and clears type, so the next scroll picks colour or brightness mode again.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.setVisibility(View.GONE);
        view.type = YeelinkControlView.CONTROL_NONE;
        return false;
    }

}
