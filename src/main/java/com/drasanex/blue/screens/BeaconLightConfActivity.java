/*
 * Displays the lights assigned to the beacon passed in the launching intent, in two lists: index 0
 * for Blue II devices and index 1 for light strips. onCreate reads the beacon first.
 * groupModelsByType then filters the service's beacon lights to that beacon and sorts them by the
 * product type of their matching device. setupListViews turns each group into name rows, and
 * updateDividers hides the header of any empty group. All arrays and lists share that group number
 * as index.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.blue.ui.BeaconLightConfAdapter;
import com.drasanex.common.models.BeaconLightModel;
import com.drasanex.common.models.BeaconModel;
import com.drasanex.common.models.enums.ProductType;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the lights configured for a beacon, grouped by product type.
 */
@SuppressLint("NewApi")
public class BeaconLightConfActivity extends Activity {

	static final String TAG = BeaconLightConfActivity.class.getSimpleName();
	private ImageButton backButton;

	/**
	 * Parallel to dividerIds and to the group lists: position 0 is the Blue II section and
	 * position 1 the strips section.
	 */
	private int[] listIds = { R.id.beacon_light_conf_blueII, R.id.beacon_light_conf_strips };
	private int[] dividerIds = { R.id.beacon_light_conf_divider1, R.id.beacon_light_conf_divider2 };

	private ListView[] listViews = new ListView[2];
	private TextView[] dividers = new TextView[2];
	private BeaconLightConfAdapter[] adapters = new BeaconLightConfAdapter[2];

	private List rowData = new ArrayList();
	List modelGroups = new ArrayList();

	private BeaconModel beaconModel;

	/**
	 * Also creates the two row lists, so it must run before setupListViews, which reads
	 * rowData.get(i). A light joins a group when some device's model id equals the light's device
	 * model id and that device's product type equals the enum's ordinal. Lights whose device has
	 * any other type go into neither group.
	 */
	private void groupModelsByType() {
		for (int i = 0; i < 2; i++) {
			modelGroups.add(new ArrayList());
			rowData.add(new ArrayList());
		}
		for (BeaconLightModel model : (List<BeaconLightModel>) ServiceManager.getInstance().getBeaconLights()) {
			if (model.getBeaconModelId() == beaconModel.getId()) {
				for (DrasanexDevice device : (List<DrasanexDevice>) ServiceManager.getInstance().getDevices()) {
					if (device.getDeviceModel().getId() == model.getDeviceModelId()
							&& device.getDeviceModel().getProductType() == ProductType.BLUEII.ordinal()) {
						((List) modelGroups.get(0)).add(model);
					} else if (device.getDeviceModel().getId() == model.getDeviceModelId()
							&& device.getDeviceModel().getProductType() == ProductType.BLUESTRIPS.ordinal()) {
						((List) modelGroups.get(1)).add(model);
					}
				}
			}
		}
	}

	private void setupListViews() {
		for (int i = 0; i < 2; i++) {
			listViews[i] = (ListView) findViewById(listIds[i]);
			adapters[i] = new BeaconLightConfAdapter(this, (List) rowData.get(i));
			listViews[i].setAdapter(adapters[i]);
			((List) rowData.get(i)).clear();

			List<BeaconLightModel> models = (List) modelGroups.get(i);
			for (BeaconLightModel model : models) {
				for (DrasanexDevice device : (List<DrasanexDevice>) ServiceManager.getInstance().getDevices()) {
					if (model.getDeviceModelId() == device.getDeviceModel().getId()) {
						HashMap map = new HashMap();
						map.put("name", device.getDeviceModel().getName());
						((List) rowData.get(i)).add(map);
						// One row for each entry of the group, so a row's position is its entry's index.
						break;
					}
				}
			}
			adapters[i].notifyDataSetChanged();
			listViews[i].setOnItemClickListener(new ConfItemClickListener(this, i));
		}
	}

	/**
	 * An empty group hides its header. For example, a beacon with only strip lights hides divider
	 * 0 and shows divider 1.
	 */
	private void updateDividers() {
		for (int i = 0; i < 2; i++) {
			if (((List) modelGroups.get(i)).size() == 0) {
				dividers[i].setVisibility(View.GONE);
			} else {
				dividers[i].setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_beacon_light_conf);
		backButton = (ImageButton) findViewById(R.id.beacon_light_conf_back);
		backButton.setOnClickListener(new ConfBackClickListener(this));

		for (int i = 0; i < 2; i++) {
			dividers[i] = (TextView) findViewById(dividerIds[i]);
		}
		// The beacon must arrive under this key, since groupModelsByType reads its id right after.
		beaconModel = (BeaconModel) getIntent().getSerializableExtra("beacon_intent_key");

		groupModelsByType();
		setupListViews();
		updateDividers();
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
