/*
 * Inflates the default panel and wires its two buttons to the hosting MainActivity's showDevices
 * and showFuncitons. The fragment must be hosted by a MainActivity, since getActivity is cast on
 * each click.
 */
package com.drasanex.blue.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasanex.blue.R;

/**
 * Shown while no light is connected: a hint and the buttons that open the device list and the
 * function menu.
 */
public class DefaultFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.default_fragment, null);
		view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showDevices();
			}
		});
		view.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showFuncitons();
			}
		});
		return view;
	}
}
