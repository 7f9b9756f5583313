package com.drasanex.blue.screens;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private HttpServer server;

	@After
	public void tearDown() throws Exception {
		System.clearProperty("blue.version.url");
		if (server != null) {
			server.stop(0);
		}
		LightFixture.reset();
	}

	/** Runs the main looper until the condition holds (HTTP answers come from other threads). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void listButtonAndSettingRowsOpenTheirScreens() {
		ScreenHome home = Robolectric.setupActivity(ScreenHome.class);
		home.findViewById(R.id.light_list_setting).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next(home)).setup().get();
		settings.findViewById(R.id.setting_beacon).performClick();
		assertEquals(BeaconBrandActivity.class.getName(), next(settings).getComponent().getClassName());
		settings.findViewById(R.id.setting_about).performClick();
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class, next(settings)).setup().get();
		((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(about.isFinishing());
		settings.findViewById(R.id.setting_fw_update).performClick();
		assertEquals("没有连接设备，请先连接设备",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		settings.findViewById(R.id.setting_feedback).performClick();
		SettingFeedbackActivity feedback = Robolectric.buildActivity(SettingFeedbackActivity.class, next(settings))
				.setup().get();
		((EditText) feedback.findViewById(R.id.setting_feedback_edit)).setText("Brighter, please");
		feedback.findViewById(R.id.setting_feedback_send).performClick();
		Intent send = next(feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Brighter, please", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void updateCheckShowsTheDialogOnlyForAHigherVersionCode() throws Exception {
		final String[] reply = new String[1];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version", exchange -> {
			byte[] body = reply[0].getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("blue.version.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		String noNew = activity.getString(R.string.sw_update_no_new_sw);

		reply[0] = "{\"versionCode\":2,\"version\":\"1.1\"}";
		activity.findViewById(R.id.setting_sw_update).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.sw_update_new_sw),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		reply[0] = "{\"versionCode\":1,\"version\":\"1.0\"}";
		activity.findViewById(R.id.setting_sw_update).performClick();
		await(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(noNew, ShadowToast.getTextOfLatestToast());

		reply[0] = "<html>busy</html>";
		activity.findViewById(R.id.setting_sw_update).performClick();
		await(() -> ShadowToast.shownToastCount() == 5);
		assertEquals(noNew, ShadowToast.getTextOfLatestToast());
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
