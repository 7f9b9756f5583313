/*
 * Lists the stored beacons by name, with add and back buttons. onCreate takes the beacon list from
 * the service once, then attaches the adapter and the listeners. Each onResume calls refreshList,
 * which rebuilds the name rows from that list and shows both dividers only when it has entries.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.blue.ui.BeaconListAdapter;
import com.drasanex.common.Logger;
import com.drasanex.common.models.BeaconModel;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the stored BLE beacons.
 */
@SuppressLint("NewApi")
public class BeaconListActivity extends ListActivity {

	private static final String TAG = BeaconListActivity.class.getSimpleName();
	private ImageButton addButton;
	private ImageButton backButton;
	private ListView listView;

	private BeaconListAdapter adapter;
	/**
	 * Fetched once in onCreate and reread on each resume. If it is null, refreshList leaves rows
	 * and dividers unchanged.
	 */
	List beacons;
	private TextView topDivider;
	private TextView bottomDivider;

	private List rowData = new ArrayList();

	private void setupAdapter() {
		adapter = new BeaconListAdapter(this, rowData);
		this.setListAdapter(adapter);
	}

	private void setupListeners() {
		addButton.setOnClickListener(new ListAddClickListener(this));
		backButton.setOnClickListener(new ListBackClickListener(this));
		listView.setOnItemClickListener(new ListItemClickListener(this));
	}

	/**
	 * Clears rowData before refilling it, so repeated resumes don't duplicate rows. Needs the
	 * adapter from setupAdapter, which onCreate runs before the first onResume.
	 */
	private void refreshList() {
		if (beacons != null) {
			for (BeaconModel model : (List<BeaconModel>) beacons) {
				Logger.log(TAG, "beacon id is " + model.getId() + "; beacon name is " + model.getName());
			}

			if (beacons == null || beacons.size() == 0) {
				topDivider.setVisibility(View.GONE);
				bottomDivider.setVisibility(View.GONE);
			} else {
				topDivider.setVisibility(View.VISIBLE);
				bottomDivider.setVisibility(View.VISIBLE);
			}

			rowData.clear();
			for (BeaconModel model : (List<BeaconModel>) beacons) {
				HashMap map = new HashMap();
				map.put("name", model.getName());
				rowData.add(map);
			}
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_beacon_list);
		topDivider = (TextView) findViewById(R.id.beacon_list_divider1);
		bottomDivider = (TextView) findViewById(R.id.beacon_list_divider2);
		addButton = (ImageButton) findViewById(R.id.beacon_list_add);
		backButton = (ImageButton) findViewById(R.id.beacon_list_back);
		// ListActivity's own list view, which setupListeners gives the item click listener.
		listView = this.getListView();
		beacons = ServiceManager.getInstance().getBeacons();
		setupAdapter();
		setupListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

}
