/*
 * Checks that a light's state notifications update the home screen's disk and are passed on to the
 * other checked lights, and that delay notifications switch between the switch layout and the
 * disk. Two BLUEII lights are stored. The first is checked and queried; the second joins later, so
 * a colour reply can be seen reaching both.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.DELAY_NOTIFICATION;
import static com.drasanex.common.models.enums.BLEServiceType.STATE_NOTIFICATION;
import static com.drasanex.common.models.enums.BLEServiceType.STATE_QUERY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.DiskView;
import com.drasanex.common.models.enums.ProductType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlNotifyTest extends LightFixture {

	/**
	 * Used as a regex: "255,0,0,70," followed by one or more commas, the colour each light must
	 * get after desk reports red at brightness 70.
	 */
	private static final String RED = "255,0,0,70,+";

	@Test
	public void theLightsStateShowsOnTheDiskAndARunOutDelaySwitchesTheScreen() throws Exception {
		LightFixture.store(A, "Desk", ProductType.BLUEII);
		LightFixture.store(B, "Bed", ProductType.BLUEII);
		ScreenHome home = LightFixture.home();
		BluetoothGatt gatt = LightFixture.check(home, 0, A);
		// Checking a light sends a state query first.
		assertEquals("S", LightFixture.written(gatt, STATE_QUERY, "S"));
		// A temperature reply, once 2.5 s have passed, puts the disk in mode 1 with temperature
		// 3000 and brightness 20.
		LightFixture.notify(gatt, STATE_NOTIFICATION, "CLTMP 3000,20,,,,,");
		LightFixture.idle(2500);
		DiskView disk = home.findViewById(R.id.control_view);
		assertEquals(1, disk.getMode());
		assertEquals(3000, disk.getColorTemperature());
		assertEquals(20, disk.getBrightness());

		// a colour reply turns the disk to colour first: both lights get the colour, no temperature
		BluetoothGatt bed = LightFixture.check(home, 1, B);
		// Recording starts after both lights are checked, so the checks below see only what
		// follows the colour reply.
		List<String> deskWrites = LightFixture.record(gatt);
		List<String> bedWrites = LightFixture.record(bed);
		LightFixture.notify(gatt, STATE_NOTIFICATION, "255,0,0,70,,,,,,");
		LightFixture.idle(2500);
		LightFixture.await(() -> LightFixture.sent(deskWrites, RED) && LightFixture.sent(bedWrites, RED));
		assertEquals(0, disk.getMode());
		assertFalse(LightFixture.sent(deskWrites, "CLTMP.*") || LightFixture.sent(bedWrites, "CLTMP.*"));

		// With second field 0, a count that reaches 0 leaves the switch layout shown. With second
		// field 1, the same count brings the disk back.
		LightFixture.notify(gatt, DELAY_NOTIFICATION, "RTB 5,0");
		LightFixture.notify(gatt, DELAY_NOTIFICATION, "RTB 0,0");
		assertTrue(home.findViewById(R.id.switch_layout).isShown());
		LightFixture.notify(gatt, DELAY_NOTIFICATION, "RTB 1,1");
		LightFixture.notify(gatt, DELAY_NOTIFICATION, "RTB 0,1");
		assertTrue(disk.isShown());
	}
}
