/*
 * Runs the device list panel: rows come from scan broadcasts, and each row carries a state string,
 * "2" for connected and "0" otherwise. dataList backs the adapter and is changed in place, so each
 * change is followed by notifyDataSetChanged. Refresh snapshots the rows into dataList_copy and
 * restarts the scan. The next DEVICE_FOUND rebuilds the rows, carries over states from the
 * snapshot by address, and then empties it. Connect and disconnect broadcasts update single rows
 * by address. The receiver is registered in onCreateView and removed in onDestroy.
 */
package com.drasanex.blue.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.blue.utils.DeviceAdatper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuFragment extends Fragment {
	/**
	 * One map per device with the keys name, address and state. The adapter shows name in
	 * blub_name.
	 */
	private List<Map<String, Object>> dataList;
	/**
	 * Snapshot of the rows taken by refresh and read by updateDevices.
	 */
	private List<Map<String, Object>> dataList_copy;
	private ListView listView;
	private DeviceAdatper adatper;

	private TextView connect;

	private TextView disconnect;

	private TextView refresh;

	/**
	 * Runs the delayed scan restart of refresh; onDestroy drops it, so it never runs without the
	 * activity.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		dataList = new ArrayList<Map<String, Object>>();
		dataList_copy = new ArrayList<Map<String, Object>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.search, null);
		disconnect = (TextView) rootView.findViewById(R.id.text_disconnect);
		disconnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).service.close();
				// Every row is marked "0" at once instead of waiting for per-device disconnect
				// broadcasts.
				for (Map<String, Object> map : dataList) {
					map.put("state", "0");
				}
				adatper.notifyDataSetChanged();
			}
		});
		refresh = (TextView) rootView.findViewById(R.id.text_refresh);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy is taken before the clear, so the states survive the rebuild on the
				// next DEVICE_FOUND.
				dataList_copy.clear();
				dataList_copy.addAll(dataList);
				dataList.clear();
				adatper.notifyDataSetChanged();
				((MainActivity) getActivity()).service.scanLeDevice(false);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						((MainActivity) getActivity()).service.scanLeDevice(true);
					}
				}, 1000);
			}
		});
		connect = (TextView) rootView.findViewById(R.id.text_connect);
		connect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).service.connectAll();
			}
		});
		listView = (ListView) rootView.findViewById(R.id.device_list);
		// The adapter keeps this same dataList, which is why the rows are cleared and refilled in
		// place and never reassigned.
		adatper = new DeviceAdatper(getActivity(), dataList,
				R.layout.search_item, new String[] { "name" },
				new int[] { R.id.blub_name });
		listView.setAdapter(adatper);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drasanex.blue.DEVICE_FOUND");
		filter.addAction("com.drasanex.blue.DEVICE_CONNECTED");
		filter.addAction("com.drasanex.blue.DEVICE_DISCONNECTED");
		getActivity().registerReceiver(receiver, filter);
		return rootView;
	}

	/**
	 * Example: the copy holds A with "2", and devices lists A and B, so A keeps "2" and B starts
	 * at "0". The copy is then emptied, so a later result that does not follow a new refresh
	 * starts every row at "0".
	 */
	private void updateDevices(List<BluetoothDevice> devices) {
		dataList.clear();
		for (BluetoothDevice dv : devices) {
			String state = "0";
			for (Map<String, Object> m : dataList_copy) {
				if (m.get("address").equals(dv.getAddress())) {
					state = m.get("state").toString();
					break;
				}
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", dv.getName());
			map.put("address", dv.getAddress());
			map.put("state", state);
			dataList.add(map);
		}
		dataList_copy.clear();
	}

	/**
	 * Every row with a matching address is set to "2" when connected and "0" otherwise. An address
	 * with no row changes nothing.
	 */
	private void update(String address, int statue) {
		for (Map<String, Object> map : dataList) {
			if (map.get("address").toString().equals(address)) {
				if (statue == BluetoothProfile.STATE_CONNECTED) {
					map.put("state", "2");
				} else {
					map.put("state", "0");
				}
				adatper.notifyDataSetChanged();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.drasanex.blue.DEVICE_FOUND")) {
				// Rebuilds the list from the broadcast device list, then redraws it once.
				List<BluetoothDevice> devices = intent
						.getParcelableArrayListExtra("devices");
				updateDevices(devices);
				adatper.notifyDataSetChanged();
			}
			if (action.equals("com.drasanex.blue.DEVICE_CONNECTED")) {
				update(intent.getStringExtra("address"),
						BluetoothProfile.STATE_CONNECTED);
			}
			if (action.equals("com.drasanex.blue.DEVICE_DISCONNECTED")) {
				update(intent.getStringExtra("address"),
						BluetoothProfile.STATE_DISCONNECTED);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		// Pairs with the registration in onCreateView. Removing the callbacks first keeps the
		// delayed scan restart from running after destroy.
		getActivity().unregisterReceiver(receiver);
	}
}
