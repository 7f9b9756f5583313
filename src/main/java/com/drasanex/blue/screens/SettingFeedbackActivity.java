/*
 * Collects feedback text and sends it through an app the user picks. send and back are click
 * handlers named in the layout, and send reads the field found in onCreate.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.drasanex.blue.R;

/**
 * Feedback screen: the text typed in is handed to the phone's e-mail or share apps.
 */
public class SettingFeedbackActivity extends Activity {

	private EditText feedbackEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_setting_feedback);
		feedbackEdit = (EditText) findViewById(R.id.setting_feedback_edit);
	}

	/**
	 * Sends the text with an ACTION_SEND intent through the app the user picks. Bound by the layout.
	 */
	public void send(View v) {
		// A plain-text ACTION_SEND with a subject and a body. createChooser makes Android show the
		// app list every time instead of using a default app, and an empty field sends an empty
		// body.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		intent.putExtra(Intent.EXTRA_TEXT, feedbackEdit.getText().toString());
		startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
	}

	/**
	 * Back navigation, bound by the layout.
	 */
	public void back(View v) {
		onBackPressed();
	}
}
