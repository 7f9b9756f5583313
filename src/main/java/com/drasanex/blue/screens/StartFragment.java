/*
 * Inflates the start panel and wires its add button to open AddLightActivity from the hosting
 * activity. The layout is inflated without attaching; the fragment manager adds it to the
 * container.
 */
package com.drasanex.blue.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasanex.blue.R;

/**
 * The panel ScreenHome shows while no light is stored: a line of text and a button that opens
 * AddLightActivity.
 */
public class StartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_start, container, false);
		view.findViewById(R.id.start_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddLightActivity.class));
			}
		});
		return view;
	}
}
