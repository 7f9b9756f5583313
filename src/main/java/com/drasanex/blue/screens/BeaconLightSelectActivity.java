/*
 * Shows the online lights in two lists, Blue II at index 0 and light strips at index 1, and
 * enables "next" only while something is selected. onCreate finds the views and wires the buttons.
 * loadDevices then copies each non-offline device's model into its group. When the service has a
 * device list, onCreate builds the adapters, sets the button state and fills the rows.
 * updateListViews and updateNextButton are package-visible and rebuild rows and button state from
 * deviceGroups and selectedModels.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.blue.ui.BeaconLightSelectAdapter;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.models.enums.ProductType;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick online lights, grouped by product type.
 */
@SuppressLint("NewApi")
public class BeaconLightSelectActivity extends Activity {

	private static final String TAG = BeaconLightSelectActivity.class.getSimpleName();
	private ImageButton backButton;
	private TextView nextButton;
	private FrameLayout noBeaconLayout;

	private int[] listIds = { R.id.beacon_light_select_blueII, R.id.beacon_light_select_strips };
	private int[] dividerIds = { R.id.beacon_light_select_divider1, R.id.beacon_light_select_divider2 };

	private ListView[] listViews = new ListView[2];
	private TextView[] dividers = new TextView[2];
	private BeaconLightSelectAdapter[] adapters = new BeaconLightSelectAdapter[2];
	private List rowData = new ArrayList();

	/**
	 * Group i feeds list i, and the row at a position comes from the model at the same position.
	 */
	List deviceGroups = new ArrayList();
	List selectedModels = new ArrayList();

	/**
	 * Returns false when the service has no device list, leaving both groups empty;
	 * updateEmptyState then shows the no-lights panel. Offline devices and devices of other
	 * product types are skipped. Each kept device gets a new DeviceModel carrying its id, name,
	 * address and product type, so the lists work on their own objects rather than the service's.
	 */
	private boolean loadDevices() {
		for (int i = 0; i < 2; i++) {
			rowData.add(new ArrayList());
			deviceGroups.add(new ArrayList());
		}
		selectedModels.clear();
		if (ServiceManager.getInstance().getDevices() == null) {
			updateEmptyState();
			return false;
		}
		for (DrasanexDevice device : (List<DrasanexDevice>) ServiceManager.getInstance().getDevices()) {
			if (device.getDeviceModel().getProductType() == ProductType.BLUEII.ordinal()
					&& (device.getConnState() != ConnState.OFFLINE)) {
				DeviceModel model = new DeviceModel();
				model.setId(device.getDeviceModel().getId());
				model.setName(device.getDeviceModel().getName());
				model.setAddress(device.getDeviceModel().getAddress());
				model.setProductType(device.getDeviceModel().getProductType());
				((List) deviceGroups.get(0)).add(model);
			} else if (device.getDeviceModel().getProductType() == ProductType.BLUESTRIPS.ordinal()
					&& (device.getConnState() != ConnState.OFFLINE)) {
				DeviceModel model = new DeviceModel();
				model.setId(device.getDeviceModel().getId());
				model.setName(device.getDeviceModel().getName());
				model.setAddress(device.getDeviceModel().getAddress());
				model.setProductType(device.getDeviceModel().getProductType());
				((List) deviceGroups.get(1)).add(model);
			}
		}
		updateEmptyState();
		return true;
	}

	private void setupListViews() {
		for (int i = 0; i < 2; i++) {
			listViews[i] = (ListView) findViewById(listIds[i]);
			adapters[i] = new BeaconLightSelectAdapter(this, (List) rowData.get(i));
			listViews[i].setAdapter(adapters[i]);
			listViews[i].setOnItemClickListener(new SelectItemClickListener(this, i));
		}
	}

	private void setupButtons() {
		backButton.setOnClickListener(new SelectBackClickListener(this));
		nextButton.setOnClickListener(new SelectNextClickListener(this));
	}

	/**
	 * Rebuilds every row from its model, with the name plus the model's selected flag under
	 * "state", then notifies the adapter. For example, a group of three models gives three rows.
	 */
	final void updateListViews() {
		for (int i = 0; i < 2; i++) {
			((List) rowData.get(i)).clear();
			List<DeviceModel> models = (List) deviceGroups.get(i);
			for (DeviceModel model : models) {
				HashMap map = new HashMap();
				map.put("name", model.getName());
				map.put("state", model.isSelected());
				((List) rowData.get(i)).add(map);
			}
			adapters[i].notifyDataSetChanged();
		}
	}

	/**
	 * Needs dividers and noBeaconLayout already looked up, which onCreate does before loadDevices
	 * runs.
	 */
	private void updateEmptyState() {
		for (int i = 0; i < 2; i++) {
			if (((List) deviceGroups.get(i)).size() == 0) {
				dividers[i].setVisibility(View.GONE);
			} else {
				dividers[i].setVisibility(View.VISIBLE);
			}
		}
		if (((List) deviceGroups.get(0)).size() == 0 && ((List) deviceGroups.get(1)).size() == 0) {
			noBeaconLayout.setVisibility(View.VISIBLE);
		} else {
			noBeaconLayout.setVisibility(View.GONE);
		}
	}

	final void updateNextButton() {
		// An empty selection disables the button and greys its text. Any selected entry re-enables
		// it in white.
		if (selectedModels.size() == 0) {
			nextButton.setClickable(false);
			nextButton.setTextColor(this.getResources().getColor(R.color.dialog_btn_disable));
		} else {
			nextButton.setClickable(true);
			nextButton.setTextColor(this.getResources().getColor(android.R.color.white));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_beacon_light_select);
		backButton = (ImageButton) findViewById(R.id.beacon_light_select_back);
		nextButton = (TextView) findViewById(R.id.beacon_light_select_next);
		noBeaconLayout = (FrameLayout) findViewById(R.id.beacon_light_select_no_beacon_light);
		for (int i = 0; i < 2; i++) {
			dividers[i] = (TextView) findViewById(dividerIds[i]);
		}

		// Wired first, as setOnClickListener would make "next" clickable again after updateNextButton.
		setupButtons();
		// When loadDevices returns false, the lists get no adapters, and only the no-lights panel
		// reflects the state.
		if (loadDevices()) {
			setupListViews();
			updateNextButton();
			updateListViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
