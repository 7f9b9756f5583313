// Stand-in for the SwipeListView library's BaseSwipeListViewListener: no-op callbacks to override.
package com.fortysevendeg.swipelistview;

/**
 * Receives a SwipeListView's row taps and row openings and closings.
 */
public class BaseSwipeListViewListener {

	/** A row was tapped. */
	public void onClickFrontView(int position) {
	}

	/** A row starts to open; right is false for a left swipe. */
	public void onStartOpen(int position, int action, boolean right) {
	}

	/** A row has opened. */
	public void onOpened(int position, boolean toRight) {
	}

	/** A row has closed. */
	public void onClosed(int position, boolean fromRight) {
	}
}
