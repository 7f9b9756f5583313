/*
 * Drives a grid of fixed colours in which taps build an ordered selection. getView paints each
 * cell and attaches a click handler that calls toggle. toggle edits the selected list, refreshes
 * the grid so the numbers shift, and then tells the listener. The listener must be set before the
 * first tap.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of twelve colours, one CircleTextView per cell. A tap on a colour that is not selected
 * appends it to the selection; a tap on a selected one removes it. A selected cell shows its
 * place in the selection (1, 2, ...).
 */
public class ChooseColorAdapter extends BaseAdapter {

	/** Told of each change of the selection, with the selection itself. */
	public interface ColorSelectedListener {
		/** position: index of the added colour in colors. */
		void onColorSelected(int position, List<Integer> colors);

		/** position: index the removed colour had in colors. */
		void onColorRemoved(int position, List<Integer> colors);
	}

	/** Hues 30 degrees apart, from red. */
	private static final int[] COLORS = {0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00,
			0xFF00FF80, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFFFF0080};

	private Context context;
	/**
	 * Holds colour values, not positions. The order is the pick order, and each colour appears at
	 * most once because toggle removes a colour that is already present.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	private ColorSelectedListener listener;

	public ChooseColorAdapter(Context c) {
		context = c;
	}

	public void setSelectedListener(ColorSelectedListener l) {
		listener = l;
	}

	/** The selected colours in the order they were picked. */
	public List<Integer> getSelected() {
		// The live list is returned, so changes made through it affect the numbers shown.
		return selected;
	}

	@Override
	public int getCount() {
		return COLORS.length;
	}

	@Override
	public Object getItem(int position) {
		return COLORS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when there is one; a new cell is 56 dp tall and as wide as its
		// grid column.
		CircleTextView view = (CircleTextView) convertView;
		if (view == null) {
			view = new CircleTextView(context);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(18);
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (56 * context.getResources().getDisplayMetrics().density)));
		}
		final int color = COLORS[position];
		view.changeTextBg(color);
		// dark text on the light colours
		view.setTextColor(Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000
				? Color.BLACK : Color.WHITE);
		// indexOf finds the colour's place in the pick order; after picking three colours and
		// removing the first, the other two show 1 and 2.
		int index = selected.indexOf(color);
		view.setText(index < 0 ? "" : String.valueOf(index + 1));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(color);
			}
		});
		return view;
	}

	private void toggle(int color) {
		int index = selected.indexOf(color);
		if (index < 0) {
			selected.add(color);
			notifyDataSetChanged();
			// The list is changed and the grid refreshed before the listener runs, so it sees the
			// new selection; the added colour always sits at the last index.
			listener.onColorSelected(selected.size() - 1, selected);
		} else {
			selected.remove(index);
			notifyDataSetChanged();
			// index is where the colour was before removal; the colours after it have each moved
			// down by one.
			listener.onColorRemoved(index, selected);
		}
	}
}
