/*
 * Flips a picked light's selected flag and keeps the activity's selectedModels list in step with
 * it, then has the activity redraw its lists and its next button.
 */
package com.drasanex.blue.screens;

import android.view.View;
import android.widget.AdapterView;

import com.drasanex.common.models.DeviceModel;

import java.util.List;

/**
 * A light's row in the picker: toggles its choice.
 */
class SelectItemClickListener implements AdapterView.OnItemClickListener {

	private final BeaconLightSelectActivity activity;
	private final int group;

	SelectItemClickListener(BeaconLightSelectActivity activity, int group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes the list for this listener's group in activity.deviceGroups.
		DeviceModel model = (DeviceModel) ((List) activity.deviceGroups.get(group)).get(position);
		model.setSelected(!model.isSelected());
		// The flag is read after flipping, so a model is added on the first tap and removed on the
		// next.
		if (model.isSelected()) {
			activity.selectedModels.add(model);
		} else {
			activity.selectedModels.remove(model);
		}
		activity.updateListViews();
		activity.updateNextButton();
	}
}
