/*
 * Turns a tap on a configured light into a single selected device and then opens the beacon brand
 * step. The row is looked up in the activity's modelGroups list for the group this listener was
 * built with.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.drasanex.common.Logger;
import com.drasanex.common.models.BeaconLightModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.List;

/**
 * A configured light's row: that light becomes the only selected one, and the beacon set-up starts
 * for it.
 */
class ConfItemClickListener implements AdapterView.OnItemClickListener {

	private final BeaconLightConfActivity activity;
	private final int group;

	ConfItemClickListener(BeaconLightConfActivity activity, int group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes the list for this listener's group, so modelGroups must hold
		// each group's rows in the order the list view shows them.
		BeaconLightModel model = (BeaconLightModel) ((List) activity.modelGroups.get(group)).get(position);
		Logger.log(BeaconLightConfActivity.TAG, "configure light " + model.getDeviceModelId());
		// Every device is overwritten, not just the match: the one whose id equals the model's
		// device id is selected and all others are cleared, so if no id matches, nothing stays
		// selected.
		for (DrasanexDevice device : (List<DrasanexDevice>) ServiceManager.getInstance().getDevices()) {
			device.getDeviceModel().setSelected(device.getDeviceModel().getId() == model.getDeviceModelId());
		}
		activity.startActivity(new Intent(activity, BeaconBrandActivity.class));
	}
}
