/*
 * Shows each map's "name" in beacon_item's name view, the same row layout and binding that
 * BeaconListAdapter uses.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.drasanex.blue.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the lights configured for a beacon: each map's "name".
 */
public class BeaconLightConfAdapter extends SimpleAdapter {

	public BeaconLightConfAdapter(Context context, List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.beacon_item, new String[] { "name" }, new int[] { R.id.beacon_item_name });
	}
}
