// Stand-in for the SlidingMenu library: a frame holding a left (behind) menu, a right (secondary)
// menu and the content, showing one menu beside the content on request. Nothing slides by swipe.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows the content, or a menu panel with the behind offset of the content still visible beside
 * it. A touch on that visible strip of content returns to the content.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private static final int CONTENT = 0;
	private static final int MENU = 1;
	private static final int SECONDARY = 2;

	private final FrameLayout behind;
	private final FrameLayout secondary;
	private final FrameLayout content;
	private int behindOffset;
	private int showing = CONTENT;

	public SlidingMenu(Context context) {
		super(context);
		behind = addPanel(context);
		secondary = addPanel(context);
		content = addPanel(context);
		showContent();
	}

	private FrameLayout addPanel(Context context) {
		FrameLayout panel = new FrameLayout(context);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return panel;
	}

	private void inflate(FrameLayout panel, int res) {
		panel.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, panel, true);
	}

	/** Puts the layout into the content slot. */
	public void setContent(int res) {
		inflate(content, res);
	}

	/** Puts the layout into the left menu panel. */
	public void setMenu(int res) {
		inflate(behind, res);
	}

	public void setSecondaryMenu(int res) {
		inflate(secondary, res);
	}

	/** Both menus are always available here. */
	public void setMode(int mode) {
	}

	/** No shadow drawable is set, so nothing is drawn. */
	public void setShadowWidth(int w) {
	}

	/** Width of the content left visible beside an open menu. */
	public void setBehindOffset(int i) {
		behindOffset = i;
		((LayoutParams) behind.getLayoutParams()).rightMargin = i;
		((LayoutParams) secondary.getLayoutParams()).leftMargin = i;
		requestLayout();
	}

	/** Menus never open by swipe here, so every touch mode keeps them closed to swipes. */
	public void setTouchModeAbove(int i) {
	}

	/** Fading only shows while sliding, and nothing slides here. */
	public void setFadeEnabled(boolean b) {
	}

	public void setFadeDegree(float f) {
	}

	/**
	 * Ignored: a menu never moves with the content here, so there is no scroll to scale.
	 */
	public void setBehindScrollScale(float f) {
	}

	public void showMenu(boolean animate) {
		// The animate flag is ignored: the panel jumps into place, where the library slides it.
		show(MENU);
	}

	public void showSecondaryMenu(boolean animate) {
		show(SECONDARY);
	}

	public void showContent() {
		show(CONTENT);
	}

	private void show(int panel) {
		showing = panel;
		behind.setVisibility(panel == MENU ? VISIBLE : GONE);
		secondary.setVisibility(panel == SECONDARY ? VISIBLE : GONE);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int shift = getWidth() - behindOffset;
		content.setTranslationX(showing == MENU ? shift : showing == SECONDARY ? -shift : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && showing != CONTENT
				&& (showing == MENU ? ev.getX() >= getWidth() - behindOffset : ev.getX() < behindOffset)) {
			showContent();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
