// Stand-in for the SwipeListView library: a ListView whose rows open by a left swipe to show
// their back view. Each row is a ViewGroup whose LAST child is the front view; sliding it left
// reveals the children below it (the back view).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A left swipe on a row opens it (the front slides left until offsetLeft pixels of it remain), a
 * right swipe closes it, a tap calls onClickFrontView.
 */
public class SwipeListView extends ListView {

	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
	private int swipeActionLeft;
	private float offsetLeft;
	private long animationTime;

	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition;
	private boolean swiped;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Rows leaving the screen or rebound after a data change come back closed.
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				front(view).setTranslationX(0);
			}
		});
	}

	/** Rows here open by a left swipe only, as the app's mode 3 (left) asks. */
	public void setSwipeMode(int m) {
	}

	/** Passed on as the action of onStartOpen. */
	public void setSwipeActionLeft(int a) {
		// Whatever action is set, a row here only reveals its back view; the library also carries
		// out dismiss and choice actions, which this stub never does.
		swipeActionLeft = a;
	}

	/** Pixels of the front view left visible on an open row. */
	public void setOffsetLeft(float f) {
		offsetLeft = f;
	}

	/** Duration of the opening and closing slide in ms. */
	public void setAnimationTime(long t) {
		animationTime = t;
	}

	/** A long press never opens a row here; the app turns that off. */
	public void setSwipeOpenOnLongPress(boolean b) {
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener l) {
		listener = l;
	}

	/** Closes every open row except the one at position. */
	public void closeOpenedItems(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getFirstVisiblePosition() + i != position) {
				close(getFirstVisiblePosition() + i);
			}
		}
	}

	private static View front(View row) {
		ViewGroup group = (ViewGroup) row;
		return group.getChildAt(group.getChildCount() - 1);
	}

	private View row(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	private void open(final int position) {
		View row = row(position);
		if (row == null || front(row).getTranslationX() != 0) {
			return;
		}
		listener.onStartOpen(position, swipeActionLeft, false);
		front(row).animate().translationX(offsetLeft - row.getWidth()).setDuration(animationTime)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						listener.onOpened(position, false);
					}
				});
	}

	private void close(final int position) {
		View row = row(position);
		if (row == null || front(row).getTranslationX() == 0) {
			return;
		}
		front(row).animate().translationX(0).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				listener.onClosed(position, false);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiped = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiped && downPosition != INVALID_POSITION
					&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				// The row opens or closes fully as soon as the move passes the touch slop, unlike
				// the library, where the front view follows the finger and snaps on release.
				swiped = true;
				if (dx < 0) {
					open(downPosition);
				} else {
					close(downPosition);
				}
			}
		}
		if (swiped) {
			// The list and its rows see the gesture as cancelled: no scroll, no tap.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		listener.onClickFrontView(position);
		return super.performItemClick(view, position, id);
	}
}
