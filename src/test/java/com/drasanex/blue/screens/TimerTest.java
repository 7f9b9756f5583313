/*
 * Tests the light's delay timer, reached by a long press on the home screen's control view. With a
 * connected light it follows the whole round trip. The press writes a delay query, and the light's
 * notified reply opens TimerActivity with the delay time and status as extras. Each result the
 * timer returns is then handed back to home, which writes the matching delay command. Without a
 * connection the press only shows a tip. longPress and returnResult both act on the inherited home
 * field.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.DELAY;
import static com.drasanex.common.models.enums.BLEServiceType.DELAY_NOTIFICATION;
import static com.drasanex.common.models.enums.BLEServiceType.DELAY_QUERY;
import static com.drasanex.common.models.enums.BLEServiceType.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.common.models.enums.ProductType;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerTest extends LightFixture {

	@Test
	public void aLongPressOpensTheLightsDelayWhichTheTimerSavesOrDeletes() throws Exception {
		BluetoothGatt gatt = checkDesk();
		// Empties the delay-query characteristic before the press, so an "RT" found there
		// afterwards comes from the long press.
		gatt.getService(UUID.fromString(MAIN.getUuid())).getCharacteristic(UUID.fromString(DELAY_QUERY.getUuid()))
				.setValue("");
		longPress();
		assertEquals("RT", LightFixture.written(gatt, DELAY_QUERY, "RT"));
		// The reply "RTB 30,0" carries 30 and 0, which reappear below as the delay time and delay
		// status extras.
		LightFixture.notify(gatt, DELAY_NOTIFICATION, "RTB 30,0");
		// Gives home time to handle the notification and start the timer for a result.
		LightFixture.idle(600);
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(TimerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(30, open.getIntExtra(ScreenHome.DELAY_TIME_INTENT_EXTRA, -1));
		assertEquals(0, open.getIntExtra(ScreenHome.DELAY_STATUS_INTENT_EXTRA, -1));

		TimerActivity timer = start(TimerActivity.class, open);
		((NumberPicker) timer.findViewById(R.id.timer_minutes)).setValue(45);
		timer.findViewById(R.id.timer_switch_on).performClick();
		timer.findViewById(R.id.timer_save).performClick();
		// Robolectric does not pass results between activities by itself, so the timer's result is
		// delivered to home by hand.
		returnResult(open, timer);
		assertEquals("45,1,,,,", LightFixture.written(gatt, DELAY, "45,1,,,,"));

		timer = start(TimerActivity.class, open);
		// Delete goes out as "0,0", again padded to eight characters.
		timer.findViewById(R.id.timer_delete).performClick();
		returnResult(open, timer);
		assertEquals("0,0,,,,,", LightFixture.written(gatt, DELAY, "0,0,,,,,"));

		timer = start(TimerActivity.class, open);
		timer.onBackPressed();
		// Back returns no command but a result whose return-type extra is 101; the 0 default would
		// show the extra missing.
		assertEquals(101, shadowOf(timer).getResultIntent().getIntExtra(ScreenHome.DELAY_RETURN_TYPE_INTENT_EXTRA, 0));
	}

	@Test
	public void withoutAConnectedLightALongPressShowsATip() {
		// The light is stored but never connected.
		LightFixture.store(A, "Desk", ProductType.BLUEII);
		home = LightFixture.home();
		longPress();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.home_add_timer_tip),
				((TextView) tip.findViewById(android.R.id.message)).getText().toString());
		// Even a second later nothing has been started.
		LightFixture.idle(1000);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private void longPress() {
		View disk = home.findViewById(R.id.control_view);
		// Only a down event is sent. Idling just past the long-press timeout lets the view's long
		// press fire while the finger is still down.
		long now = SystemClock.uptimeMillis();
		disk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, disk.getWidth() / 2f,
				disk.getHeight() / 2f, 0));
		LightFixture.idle(ViewConfiguration.getLongPressTimeout() + 10);
	}

	private void returnResult(Intent open, Activity timer) {
		// Replays the timer's result code and intent into home's onActivityResult for the intent
		// that opened it.
		shadowOf(home).receiveResult(open, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
	}
}
