/*
 * Tests the settings screens under Robolectric. The first test follows real clicks from the home
 * screen's list button through each settings row. After each click, the intent it started is taken
 * with next and opened with start, and the screen or message that appears is checked. The second
 * test answers the software update check from a local server with three replies in turn, all
 * against one activity. Because of that, the dialogs and toasts it sees add up over the test.
 */
package com.drasanex.blue.screens;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends LightFixture {

	@Test
	public void listButtonAndSettingRowsOpenTheirScreens() {
		// The list button on home starts the settings screen; its started intent is replayed into
		// a real SettingActivity.
		ScreenHome home = LightFixture.home();
		home.findViewById(R.id.light_list_setting).performClick();
		SettingActivity settings = start(SettingActivity.class, next(home));
		settings.findViewById(R.id.setting_beacon).performClick();
		// The beacon row only has to start the brand screen, so its intent is checked without
		// opening it.
		assertEquals(BeaconBrandActivity.class.getName(), next(settings).getComponent().getClassName());
		settings.findViewById(R.id.setting_about).performClick();
		// The next line clicks the first child of the about layout's root view, and that click
		// must finish the about screen.
		SettingAboutActivity about = start(SettingAboutActivity.class, next(settings));
		((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(about.isFinishing());
		// With no light connected, the firmware row shows a dialog instead of opening a screen,
		// and its message is compared word for word.
		settings.findViewById(R.id.setting_fw_update).performClick();
		assertEquals("没有连接设备，请先连接设备",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		settings.findViewById(R.id.setting_feedback).performClick();
		SettingFeedbackActivity feedback = start(SettingFeedbackActivity.class, next(settings));
		((EditText) feedback.findViewById(R.id.setting_feedback_edit)).setText("Brighter, please");
		feedback.findViewById(R.id.setting_feedback_send).performClick();
		// The send button's started intent carries the actual send intent in its EXTRA_INTENT
		// extra, with the typed text as EXTRA_TEXT.
		Intent send = next(feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Brighter, please", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void updateCheckShowsTheDialogOnlyForAHigherVersionCode() throws Exception {
		// A one-slot array lets the server's lambda read whichever reply the test set last, so one
		// server serves all three checks.
		final String[] reply = new String[1];
		serve("blue.version.url", exchange -> {
			// Every request gets the current reply as UTF-8 with status 200 and its exact byte
			// length.
			byte[] body = reply[0].getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		String noNew = activity.getString(R.string.sw_update_no_new_sw);

		// This reply leads to the new-version dialog, whose positive button then opens a download
		// link ending in the apk for version 1.1.
		reply[0] = "{\"versionCode\":2,\"version\":\"1.1\"}";
		activity.findViewById(R.id.setting_sw_update).performClick();
		// The check answers off the main thread, so the test polls until a dialog exists.
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.sw_update_new_sw),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.findViewById(android.R.id.button1).performClick();
		Intent download = next(activity);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.vendor.example/download/vendor-app-1.1.apk", download.getDataString());

		reply[0] = "{\"versionCode\":1,\"version\":\"1.0\"}";
		activity.findViewById(R.id.setting_sw_update).performClick();
		// No dialog opens for this reply; toast counts are a running total for the whole test, so
		// 3 means this check's toast has arrived on top of earlier ones.
		await(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(noNew, ShadowToast.getTextOfLatestToast());

		// A reply that is not JSON ends like no new version.
		reply[0] = "<html>busy</html>";
		activity.findViewById(R.id.setting_sw_update).performClick();
		await(() -> ShadowToast.shownToastCount() == 5);
		assertEquals(noNew, ShadowToast.getTextOfLatestToast());
		// The same dialog object is still the latest, so neither of the last two replies opened
		// another.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
