/*
 * Lets SimpleAdapter fill each row, then colours the row's background from its map entry.
 */
package com.drasanex.blue.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter over the device rows of MenuFragment that also shows each row's "state": a
 * connected row ("2") gets a green background, a disconnected one ("0") none.
 */
public class DeviceAdatper extends SimpleAdapter {

	public static final int CONNECTED_BG = 0xFF2E7D32;

	public DeviceAdatper(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The background is set on every call so a recycled view does not keep green. Only the
		// String "2" matches; any other value, including the Integer 2, gives 0 (transparent).
		view.setBackgroundColor("2".equals(((Map<?, ?>) getItem(position)).get("state")) ? CONNECTED_BG : 0);
		return view;
	}
}
