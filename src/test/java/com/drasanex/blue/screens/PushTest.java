/*
 * Sends push messages to the app as broadcasts and follows what they lead to. A JSON message with
 * a type posts a notice whose intent reopens ScreenHome. For an update, the confirmed dialog
 * starts a download from a local server, with progress and install notices. The second test checks
 * that a later message replaces the type an earlier notice carried.
 */
package com.drasanex.blue.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends LightFixture {

	/**
	 * Aimed at the app's own package with the push library's receive action, with the text under
	 * "content". Idling the main looper runs the receiver before the caller looks at notices.
	 */
	private static void push(Application app, String content) {
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
				.setPackage(app.getPackageName()).putExtra("content", content));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ShadowNotificationManager notices, String key) {
		// Reads the notice posted under the icon's id. It returns null while the extra is missing,
		// so await can keep polling.
		CharSequence text = notices.getNotification(R.drawable.icon_blue).extras.getCharSequence(key);
		return text == null ? null : text.toString();
	}

	@Test
	public void updateNoticeLeadsToTheDownloadAndTheInstallNotice() throws Exception {
		// An APK of 25 MB, past the 21 MB where a percentage counted in int overflows.
		final byte[] apk = new byte[25000000];
		// 24,000,000 of the 25,000,000 bytes, 96%, go out before the server waits.
		final int held = 24000000;
		final CountDownLatch progressSeen = new CountDownLatch(1);
		// Headers announce the full length, so the client expects bytes the server has not yet
		// sent.
		serve("blue.update.url", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, held);
			exchange.getResponseBody().flush();
			try {
				// The five-second bound keeps the server from hanging if the notice never shows.
				// Its result is ignored, so the rest is sent either way.
				progressSeen.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(apk, held, apk.length - held);
			exchange.close();
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notices = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		ActivityController<ScreenHome> home = Robolectric.buildActivity(ScreenHome.class).setup();

		// Plain text that is no JSON posts no notice.
		push(app, "new version");
		assertEquals(0, notices.size());
		push(app, "{\"type\":2,\"content\":\"1.1\"}");
		// The type notice is posted under the layout's id, apart from the icon-id notices of the
		// download.
		Notification notice = notices.getNotification(R.layout.slidingmenumain);
		notice.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenHome.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isPush", false));
		// singleTop: the running ScreenHome gets the intent in onNewIntent rather than being recreated.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				app.getPackageManager().getActivityInfo(open.getComponent(), 0).launchMode);
		// The running home gets the intent as a new intent, and it answers with a dialog whose
		// positive button starts the download.
		home.newIntent(open);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		// The server holds the last megabyte until the progress notice (in steps of 10%) has been seen.
		await(() -> "91%".equals(text(notices, Notification.EXTRA_TEXT)));
		assertEquals("正在下载", text(notices, Notification.EXTRA_TITLE));
		// Releasing the server only now proves the progress notice was shown mid-download.
		progressSeen.countDown();
		await(() -> "下载完成,点击安装。".equals(text(notices, Notification.EXTRA_TEXT)));
		// The install notice replaces the progress one under the same id.
		Notification install = notices.getNotification(R.drawable.icon_blue);
		Intent installIntent = shadowOf(install.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, installIntent.getAction());
		// The downloaded file must be the whole APK, so no bytes were lost across the pause.
		assertEquals(apk.length, new File(installIntent.getData().getPath()).length());
	}

	@Test
	public void aFirmwareNoticeAfterAnUpdateNoticeOpensWithItsOwnType() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		push(app, "{\"type\":2,\"content\":\"1.1\"}");
		// Both messages post under the same notice id, so its intent carries the later type, 1.
		push(app, "{\"type\":1,\"content\":\"1.1\"}");
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.layout.slidingmenumain).contentIntent.send();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("type", 0));
	}
}
