/*
 * Edits a delay in whole minutes and an on/off choice, both seeded from the launching intent.
 * Whether the user saves, deletes or goes back, it always ends by returning RESULT_OK with a type
 * code, a time and a status.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.drasanex.blue.R;

/**
 * Sets the light's delay: after how many minutes the light switches on or off. Opened by a long
 * press on ScreenHome's disk with "delay_time" and "delay_status" (1 on, 0 off); returns to it
 * "delay_return_type" 100 (save), 102 (delete) or 101 (back) with "delay_time" and "delay_status".
 */
public class TimerActivity extends Activity {

	/** The longest delay: one day. */
	private static final int MAX_MINUTES = 24 * 60;

	private NumberPicker minutes;
	private CheckBox switchOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_timer);
		minutes = (NumberPicker) findViewById(R.id.timer_minutes);
		minutes.setMinValue(0);
		// The picker covers 0 to 1440 minutes inclusive.
		minutes.setMaxValue(MAX_MINUTES);
		// Missing extras give 0 minutes here and status 1 below, so the box starts checked.
		minutes.setValue(getIntent().getIntExtra(ScreenHome.DELAY_TIME_INTENT_EXTRA, 0));
		switchOn = (CheckBox) findViewById(R.id.timer_switch_on);
		switchOn.setChecked(getIntent().getIntExtra(ScreenHome.DELAY_STATUS_INTENT_EXTRA, 1) == 1);
	}

	/** Save: the chosen minutes and on/off. */
	public void save(View v) {
		returnResult(100, minutes.getValue(), switchOn.isChecked() ? 1 : 0);
	}

	/** Delete: the delay is cleared, time 0. */
	public void delete(View v) {
		// Delete returns time 0 but the current switch state, not the one that came in.
		returnResult(102, 0, switchOn.isChecked() ? 1 : 0);
	}

	/** Back: nothing changes, the delay that came in goes back. */
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * Overridden so the system back key also goes through returnResult; super is not called
	 * because finish in returnResult closes the screen.
	 */
	@Override
	public void onBackPressed() {
		// Back returns the incoming extras with the same defaults as onCreate, so any edits in the
		// picker are discarded.
		returnResult(101, getIntent().getIntExtra(ScreenHome.DELAY_TIME_INTENT_EXTRA, 0),
				getIntent().getIntExtra(ScreenHome.DELAY_STATUS_INTENT_EXTRA, 1));
	}

	private void returnResult(int type, int time, int status) {
		Intent data = new Intent();
		data.putExtra(ScreenHome.DELAY_RETURN_TYPE_INTENT_EXTRA, type);
		data.putExtra(ScreenHome.DELAY_TIME_INTENT_EXTRA, time);
		data.putExtra(ScreenHome.DELAY_STATUS_INTENT_EXTRA, status);
		setResult(RESULT_OK, data);
		finish();
	}
}
