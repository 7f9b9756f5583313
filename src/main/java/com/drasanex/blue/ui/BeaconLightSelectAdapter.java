/*
 * Binds each map's "name" and "state" by position to beacon_item_name and beacon_item_state;
 * SimpleAdapter calls setChecked with the Boolean when the target view is Checkable.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.drasanex.blue.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the light picker: each map's "name", and its Boolean "state" as a check.
 */
public class BeaconLightSelectAdapter extends SimpleAdapter {

	public BeaconLightSelectAdapter(Context context, List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.beacon_light_select_item, new String[] { "name", "state" },
				new int[] { R.id.beacon_item_name, R.id.beacon_item_state });
	}
}
