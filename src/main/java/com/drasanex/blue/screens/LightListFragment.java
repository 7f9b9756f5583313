/*
 * Keeps one list row per stored light, rebuilt from the content service whenever a light is added
 * or removed or changes connection state. Ticking a row's check box marks its light selected and
 * starts a connection if none is under way. handOver then passes the selected, connected lights to
 * the hosting ScreenHome, but only when that set has changed. Connection-state events also show or
 * hide ScreenHome's offline panel. The fragment listens to both services from onCreateView until
 * onDestroyView, and every callback assumes the host activity is a ScreenHome.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.CheckAndConnectionView;
import com.drasanex.common.events.IConnectionEventHandler;
import com.drasanex.common.events.ILightListEventHandler;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.services.impl.AbsContentService;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The left menu of ScreenHome: one row per stored light, keyed by BlueConfiguration.LIGHT_LIST_KEY_*.
 * Checking a row selects its light and connects it, unchecking deselects it; ScreenHome gets the
 * selected, connected lights whenever they change, and shows the offline panel while every light
 * is offline.
 */
public class LightListFragment extends Fragment implements ILightListEventHandler, IConnectionEventHandler {

	/**
	 * Backing list of the adapter: it is cleared and refilled in place rather than replaced,
	 * because the SimpleAdapter keeps a reference to this instance.
	 */
	private List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
	/** The lights last handed to ScreenHome.connectToDevice. */
	private List<DrasanexDevice> handed = new ArrayList<DrasanexDevice>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.light_list, container, false);
		// Labels indexed by ConnState ordinal, so the array's entries must follow the enum's
		// declaration order.
		final String[] states = getResources().getStringArray(R.array.light_states);
		adapter = new SimpleAdapter(getActivity(), rows, R.layout.light_list_item,
				new String[] { BlueConfiguration.LIGHT_LIST_KEY_NAME }, new int[] { R.id.light_name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				final HashMap<String, Object> data = rows.get(position);
				// SimpleAdapter binds only the name; the state text and the check column are bound
				// here by hand from the row's map.
				ConnState state = (ConnState) data.get(BlueConfiguration.LIGHT_LIST_KEY_STATE);
				((TextView) row.findViewById(R.id.light_state)).setText(states[state.ordinal()]);
				CheckAndConnectionView check = (CheckAndConnectionView) row.findViewById(R.id.light_check);
				// A light that is connecting shows a progress indicator in place of its check box,
				// so it cannot be toggled until the attempt ends.
				if (state == ConnState.CONNECTING) {
					check.addProgress();
				} else {
					check.addCheckBox();
					CheckBox box = (CheckBox) check.getChildAt(0);
					// Rows are recycled, so the previous row's listener is removed before
					// setChecked; otherwise setting the stored value would fire it and toggle
					// another light.
					box.setOnCheckedChangeListener(null);
					box.setChecked((Boolean) data.get(BlueConfiguration.LIGHT_LIST_KEY_SELECTED));
					box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							// The light is identified by the address stored in this row's map, not
							// by the row position.
							onLightChecked((String) data.get(BlueConfiguration.LIGHT_LIST_KEY_ADDRESS), checked);
						}
					});
				}
				return row;
			}
		};
		((ListView) view.findViewById(R.id.light_list)).setAdapter(adapter);
		view.findViewById(R.id.light_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddLightActivity.class));
			}
		});
		view.findViewById(R.id.light_list_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingActivity.class));
			}
		});
		// refreshRows calls adapter.notifyDataSetChanged, so it must run after the adapter is
		// created above.
		refreshRows();
		// Registered here and removed in onDestroyView, so service events only arrive while the
		// view exists.
		ServiceManager.getContentService().addLightListEventHandler(this);
		ServiceManager.getNetworkService().addConnectionEventHandler(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ServiceManager.getContentService().removeLightListEventHandler(this);
		ServiceManager.getNetworkService().removeConnectionEventHandler(this);
	}

	/** Selects and connects the light, or deselects it. */
	private void onLightChecked(String address, boolean checked) {
		// Every stored light with a matching address is updated; connect is called only when the
		// light is neither connected nor already connecting, so repeated checks don't start a
		// second attempt.
		for (DrasanexDevice device : ServiceManager.getContentService().getLightList()) {
			if (device.getDeviceModel().getAddress().equals(address)) {
				device.getDeviceModel().setSelected(checked);
				if (checked && device.getConnState() != ConnState.CONNECTED
						&& device.getConnState() != ConnState.CONNECTING) {
					device.connect();
				}
			}
		}
		// Hands over at once, so unchecking a connected light removes it from the set ScreenHome
		// controls without waiting for a state event.
		handOver();
	}

	/**
	 * Builds one map per stored light with the selected flag, name, ConnState and address, in the
	 * content service's list order.
	 */
	private void refreshRows() {
		rows.clear();
		for (DrasanexDevice device : ServiceManager.getContentService().getLightList()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put(BlueConfiguration.LIGHT_LIST_KEY_SELECTED, device.getDeviceModel().isSelected());
			row.put(BlueConfiguration.LIGHT_LIST_KEY_NAME, device.getDeviceModel().getName());
			row.put(BlueConfiguration.LIGHT_LIST_KEY_STATE, device.getConnState());
			row.put(BlueConfiguration.LIGHT_LIST_KEY_ADDRESS, device.getDeviceModel().getAddress());
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}

	/** Hands the selected, connected lights to ScreenHome if they differ from the last ones. */
	private void handOver() {
		// A fresh list is built on each call and then replaces handed, so the previously handed
		// list is never modified.
		List<DrasanexDevice> lights = new ArrayList<DrasanexDevice>();
		for (DrasanexDevice device : ServiceManager.getContentService().getLightList()) {
			if (device.getDeviceModel().isSelected() && device.getConnState() == ConnState.CONNECTED) {
				lights.add(device);
			}
		}
		// List.equals compares element by element, in order. With handed [A], selecting B while it
		// is still connecting gives [A] again and nothing is sent; once B connects, [A, B] differs
		// and is handed over. If nothing is selected and connected on the first call, the empty
		// list equals the initial empty handed list, so ScreenHome is not called.
		if (!lights.equals(handed)) {
			handed = lights;
			((ScreenHome) getActivity()).connectToDevice(lights);
		}
	}

	@Override
	public void onLightAdded(DrasanexDevice device) {
		refreshRows();
		// A list size of one after an add means the first light was just stored, so the start
		// panel is hidden only then.
		if (ServiceManager.getContentService().getLightList().size() == 1) {
			((ScreenHome) getActivity()).hideStart();
		}
	}

	@Override
	public void onLightRemoved(DrasanexDevice device) {
		refreshRows();
	}

	@Override
	public void onConnected(DrasanexDevice device) {
		((ScreenHome) getActivity()).queryCurrentState();
	}

	@Override
	public void onConnecting(DrasanexDevice device) {
	}

	@Override
	public void onDisconnected(DrasanexDevice device) {
	}

	@Override
	public void onOffline(DrasanexDevice device) {
	}

	/** Rows show the new state; the offline panel shows while every stored light is offline. */
	@Override
	public void onConnectionStateChanged(DrasanexDevice device) {
		refreshRows();
		// A state change can add a light to the selected, connected set or drop one from it, so
		// handOver runs on every change.
		handOver();
		ScreenHome home = (ScreenHome) getActivity();
		AbsContentService content = ServiceManager.getContentService();
		// An empty list does not count as all offline, so with no lights stored the offline panel
		// is never shown; otherwise the panel is hidden only if it is visible.
		if (content.getLightList().size() != 0 && content.isAllLightsOffline()) {
			home.showOffline();
		} else if (home.isOfflineScreenVisible()) {
			home.hideOffline();
		}
	}
}
