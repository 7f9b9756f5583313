/*
 * Opens BeaconLightConfActivity for the tapped beacon, which it reads from the activity's beacons
 * list at the row position.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.drasanex.common.models.BeaconModel;

/**
 * A beacon row: opens the lights configured for that beacon.
 */
class ListItemClickListener implements AdapterView.OnItemClickListener {

	private final BeaconListActivity activity;

	ListItemClickListener(BeaconListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, BeaconLightConfActivity.class);
		// The receiving screen must read the model under the same "beacon_intent_key" extra name.
		intent.putExtra("beacon_intent_key", (BeaconModel) activity.beacons.get(position));
		activity.startActivity(intent);
	}
}
