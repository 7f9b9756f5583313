/*
 * Closes the configured-lights screen when its back button is clicked, by finishing the
 * BeaconLightConfActivity handed to the constructor.
 */
package com.drasanex.blue.screens;

import android.view.View;

/**
 * The configured lights screen's back button.
 */
class ConfBackClickListener implements View.OnClickListener {

	private final BeaconLightConfActivity activity;

	ConfBackClickListener(BeaconLightConfActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
