/*
 * Builds rows for the lights found nearby from maps keyed by BlueConfiguration's name and state
 * constants.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the lights found nearby (layout ui_add_light_item): the name under "name" and the state
 * icon whose drawable id is held under "state".
 */
public class AddLightAdapter extends SimpleAdapter {

	public AddLightAdapter(Context c, List<HashMap<String, Object>> data) {
		// Keys and view ids pair by position: name goes to add_light_item_name and state to
		// add_light_item_state.
		super(c, data, R.layout.ui_add_light_item,
				new String[] { BlueConfiguration.LIGHT_LIST_KEY_NAME, BlueConfiguration.LIGHT_LIST_KEY_STATE },
				new int[] { R.id.add_light_item_name, R.id.add_light_item_state });
	}
}
