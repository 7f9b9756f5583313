package com.drasanex.blue.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the lights found nearby (layout ui_add_light_item): the name under "name" and the state
 * icon whose drawable id is held under "state".
 */
public class AddLightAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, Object>> data;

	public AddLightAdapter(Context c, List<HashMap<String, Object>> data) {
		context = c;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.ui_add_light_item, parent, false);
		}
		HashMap<String, Object> map = data.get(position);
		((TextView) row.findViewById(R.id.add_light_item_name))
				.setText((String) map.get(BlueConfiguration.LIGHT_LIST_KEY_NAME));
		((ImageView) row.findViewById(R.id.add_light_item_state))
				.setImageResource((Integer) map.get(BlueConfiguration.LIGHT_LIST_KEY_STATE));
		return row;
	}
}
