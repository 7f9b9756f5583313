/*
 * Finishes the BeaconLightSelectActivity passed to the constructor when the picker's back button
 * is clicked.
 */
package com.drasanex.blue.screens;

import android.view.View;

/**
 * The light picker's back button.
 */
class SelectBackClickListener implements View.OnClickListener {

	private final BeaconLightSelectActivity activity;

	SelectBackClickListener(BeaconLightSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
