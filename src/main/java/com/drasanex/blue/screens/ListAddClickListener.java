/*
 * Opens BeaconLightSelectActivity from the beacon list's add button, starting it from the
 * BeaconListActivity passed to the constructor.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.view.View;

/**
 * The beacon list's add button: opens the light picker that starts a new beacon set-up.
 */
class ListAddClickListener implements View.OnClickListener {

	private final BeaconListActivity activity;

	ListAddClickListener(BeaconListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, BeaconLightSelectActivity.class));
	}
}
