/*
 * Second step of beacon setup: shows the brand name and lets the user pick the trigger event, then
 * opens BeaconActionSelectActivity. The name passed as "beancon_name" sets the source type: the
 * beacon_mi string gives "01" and hides the long-press row, and anything else gives "B0" and shows
 * it. A click sends event 1 and a long press sends event 3. Both forward the incoming
 * "mac_address" array under the key "mac".
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasanex.blue.BlueLogger;
import com.drasanex.blue.R;

import java.util.Arrays;

public class BeaconEventSelectActivity extends Activity {

	private static final String TAG = "BeaconEventSelectActivity";
	private String top_name;
	private TextView top_text;
	private RelativeLayout clickLayout;
	private RelativeLayout longpressLayout;
	private ImageButton backImageButton;
	private String srcType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_beacon_event);

		top_name = getIntent().getStringExtra("beancon_name");
		top_text = (TextView) findViewById(R.id.beacon_event_title);
		top_text.setText(top_name);

		clickLayout = (RelativeLayout) findViewById(R.id.beacon_event_click);
		longpressLayout = (RelativeLayout) findViewById(R.id.beacon_event_longpress);
		backImageButton = (ImageButton) findViewById(R.id.beacon_event_back);

		// Compared with the localized string, so this check only works if the brand arrives as the
		// same resource text the brand screen sends.
		if (top_name.equals(getResources().getString(R.string.beacon_mi))) {
			srcType = "01";
			longpressLayout.setVisibility(View.GONE);
		} else {
			srcType = "B0";
			longpressLayout.setVisibility(View.VISIBLE);
		}
		clickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BeaconEventSelectActivity.this,
						BeaconActionSelectActivity.class);
				intent.putExtra("beancon_name", top_name);
				intent.putExtra("event", 1);
				intent.putExtra("srcType", srcType);
				// Re-keyed from "mac_address" to "mac", the key the action screen reads, and that
				// screen fits at most six entries.
				intent.putExtra("mac",
						getIntent().getStringArrayExtra("mac_address"));
				BlueLogger
						.d(TAG,
								"get mac_address"
										+ Arrays.toString(getIntent().getStringArrayExtra(
												"mac_address")));
				startActivity(intent);
			}
		});
		longpressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BeaconEventSelectActivity.this,
						BeaconActionSelectActivity.class);
				intent.putExtra("beancon_name", top_name);
				// Event 3 is used for the long-press choice, and the action screen sends it as
				// "03".
				intent.putExtra("event", 3);
				intent.putExtra("srcType", srcType);
				intent.putExtra("mac",
						getIntent().getStringArrayExtra("mac_address"));

				BlueLogger
						.d(TAG,
								"get mac_address"
										+ Arrays.toString(getIntent().getStringArrayExtra(
												"mac_address")));
				startActivity(intent);
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BeaconEventSelectActivity.this.finish();
			}
		});

	}

}
