/*
 * Copies the picker's choice onto every stored light by id, then opens BeaconBrandActivity.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.view.View;

import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.impl.ServiceManager;

/**
 * The picker's next button: the chosen lights (copies of the stored models, matched by id) become
 * the selected lights, and the beacon set-up starts for them.
 */
class SelectNextClickListener implements View.OnClickListener {

	private final BeaconLightSelectActivity activity;

	SelectNextClickListener(BeaconLightSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		for (DrasanexDevice device : ServiceManager.getContentService().getLightList()) {
			boolean chosen = false;
			for (Object model : activity.selectedModels) {
				// |= keeps chosen true once any id matches. With chosen ids 3 and 5, stored lights
				// 3 and 5 become selected and light 4 is cleared; an empty choice clears them all.
				chosen |= ((DeviceModel) model).getId() == device.getDeviceModel().getId();
			}
			device.getDeviceModel().setSelected(chosen);
		}
		activity.startActivity(new Intent(activity, BeaconBrandActivity.class));
	}
}
