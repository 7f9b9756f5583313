/*
 * Inflates the fragment_offline layout as this fragment's view, without attaching it; the fragment
 * manager adds it to the container.
 */
package com.drasanex.blue.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasanex.blue.R;

/**
 * The panel ScreenHome shows while every stored light is offline.
 */
public class OffLineFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_offline, container, false);
	}
}
