/*
 * Finishes the BeaconListActivity passed to the constructor when the back button is clicked,
 * returning to the previous screen.
 */
package com.drasanex.blue.screens;

import android.view.View;

/**
 * The beacon list's back button.
 */
class ListBackClickListener implements View.OnClickListener {

	private final BeaconListActivity activity;

	ListBackClickListener(BeaconListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
