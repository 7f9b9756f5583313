/*
 * Tests the home screen: the first-start panels and the one-time guide, recreation, adding a light
 * found by a scan, controlling checked lights from the disk, lights turning offline, and retrying
 * a failed connection to a slow light. Lights are stored or faked through the fixture. Disk taps
 * are given in radii from the centre, so a test states where it taps rather than in pixels. slow
 * wraps a GATT's callback to act like a stack that takes one write at a time, the case where quick
 * changes could be lost.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.CONTROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.models.enums.ProductType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenHomeTest extends LightFixture {

	@Test
	public void theFirstStartShowsTheStartPanelBothMenusAndTheGuideOnce() {
		ScreenHome home = home();
		assertTrue(home.findViewById(R.id.start_add).isShown());
		// The sunshine menu is the one checked at first start.
		assertTrue(((RadioButton) home.findViewById(R.id.menu_sunshine)).isChecked());
		home.showList(null);
		assertTrue(home.findViewById(R.id.light_list_add).isShown());
		home.showScene(null);
		assertTrue(home.findViewById(R.id.scenes_btn_add).isShown());
		assertFalse(home.findViewById(R.id.light_list_add).isShown());

		View guide = home.findViewById(R.id.home_guide_container);
		assertTrue(guide.isShown());
		guide.performClick();
		assertFalse(guide.isShown());
		// A second home screen keeps the guide hidden, so its dismissal was stored.
		assertFalse(home().findViewById(R.id.home_guide_container).isShown());
	}

	@Test
	public void aRecreatedHomeShowsItsPanelAndLightsAgain() {
		ActivityController<ScreenHome> controller = Robolectric.buildActivity(ScreenHome.class).setup();
		idle(0);
		controller.recreate();
		idle(0);
		// With nothing stored, a recreated home still shows the start panel. Once a light is
		// stored, recreating shows the list with its name instead.
		assertTrue(controller.get().isStartScreenVisible());

		LightFixture.store(A, "Desk", ProductType.BLUEII);
		controller.recreate();
		idle(0);
		assertFalse(controller.get().isStartScreenVisible());
		assertEquals("Desk", rowText(controller.get(), 0, R.id.light_name));
	}

	@Test
	public void aLightFoundByTheScanIsNamedStoredAndListedAfterARehome() throws Exception {
		ActivityController<ScreenHome> controller = Robolectric.buildActivity(ScreenHome.class).setup();
		ScreenHome home = controller.get();
		home.findViewById(R.id.start_add).performClick();
		AddLightActivity add = openAddLight(controller);
		// After 15 s with no light seen, the error view shows; try again starts a new search.
		idle(15000);
		assertTrue(add.findViewById(R.id.add_light_error).isShown());
		add.findViewById(R.id.add_light_try_again).performClick();
		idle(800);
		BluetoothDevice desk = LightFixture.light(A, ProductType.BLUEII);
		LightFixture.seen(desk);
		ListView list = add.getListView();
		// Clicking the first result asks for a name, and an empty name keeps OK disabled.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.dialog_content_edit);
		name.setText("");
		assertFalse(dialog.findViewById(android.R.id.button1).isEnabled());
		name.setText("Desk");
		dialog.findViewById(android.R.id.button1).performClick();
		idle(500);
		// Naming the light finishes the add screen. Resuming home then hides the start panel,
		// since a light is now stored.
		assertTrue(add.isFinishing());
		controller.resume();
		idle(0);
		assertFalse(home.isStartScreenVisible());

		home.findViewById(R.id.light_list_add).performClick();
		add = openAddLight(controller);
		idle(800);
		// the stored light, a new one seen twice and a device that is no light: the new one, once
		BluetoothDevice lamp = LightFixture.light(B, ProductType.BLUE);
		BluetoothDevice phone = adapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(phone).setName("Phone");
		LightFixture.seen(desk, lamp, lamp, phone);
		assertEquals(1, add.getListView().getCount());

		LightFixture.reset();
		// A fresh home after the reset lists desk from storage.
		assertEquals("Desk", rowText(home(), 0, R.id.light_name));
	}

	@Test
	public void checkedLightsAreConnectedTitledAndControlledFromTheDisk() throws Exception {
		LightFixture.store(A, "Desk", ProductType.BLUEII);
		LightFixture.store(C, "Lamp", ProductType.BLUE);
		LightFixture.store(B, "Bed", ProductType.BLUEII);
		ScreenHome home = home();
		// Rows follow the order stored: desk 0, lamp 1, bed 2.
		BluetoothGatt desk = checkAndQuery(home, 0, A);
		TextView title = home.findViewById(R.id.lamp_name);
		assertEquals("Desk", title.getText().toString());
		BluetoothGatt bed = checkAndQuery(home, 2, B);
		// With two BLUEII lights checked, the title becomes the multiple-lights string.
		assertEquals(home.getString(R.string.multiple_blueII), title.getText().toString());
		BluetoothGatt lamp = checkAndQuery(home, 1, C);

		home.findViewById(R.id.menu_color).performClick();
		// Straight below the centre at 7/8 of the radius gives brightness 60, and at 0.55 gives
		// 50. The centre turns the light off and shows the switch layout, and the on button
		// restores 50.
		touch(home, 0, 0.875f);
		assertEquals("0,255,255,60,,,,,,", LightFixture.written(desk, CONTROL, "0,255,255,60,,,,,,"));
		touch(home, 0, 0.55f);
		assertEquals("0,255,255,50,,,,,,", LightFixture.written(desk, CONTROL, "0,255,255,50,,,,,,"));
		touch(home, 0, 0);
		assertTrue(home.findViewById(R.id.switch_layout).isShown());
		assertEquals("0,255,255,0,,,,,,,", LightFixture.written(desk, CONTROL, "0,255,255,0,,,,,,,"));
		home.findViewById(R.id.global_switch_on).performClick();
		assertEquals("0,255,255,50,,,,,,", LightFixture.written(desk, CONTROL, "0,255,255,50,,,,,,"));

		// a colour temperature skips the Blue but reaches the BLUEII behind it,
		home.findViewById(R.id.menu_sunshine).performClick();
		touch(home, 0, 0.875f);
		assertEquals("CLTMP 4100,50,,,,,", LightFixture.written(desk, CONTROL, "CLTMP 4100,50,,,,,"));
		assertEquals("CLTMP 4100,50,,,,,", LightFixture.written(bed, CONTROL, "CLTMP 4100,50,,,,,"));
		// with the Blue first among the checked lights, the white ring sends it white
		ListView list = home.findViewById(R.id.light_list);
		((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.light_check)).getChildAt(0).performClick();
		idle(0);
		// Right of centre at 0.55 radius gives lamp white at brightness 25.
		touch(home, 0.55f, 0);
		assertEquals("255,255,255,25,,,,", LightFixture.written(lamp, CONTROL, "255,255,255,25,,,,"));
	}

	@Test
	public void lightsNoLongerSeenTurnOfflineAndTheOfflinePanelShowsWhenAllAre() {
		LightFixture.store(A, "Desk", ProductType.BLUEII);
		LightFixture.store(B, "Bed", ProductType.BLUEII);
		ScreenHome home = home();
		LightFixture.seen(LightFixture.light(A, ProductType.BLUEII));
		idle(3000);
		String[] states = home.getResources().getStringArray(R.array.light_states);
		// The state strings are indexed by ConnState ordinal, so the array must follow the enum's
		// order. Desk, seen within the 3 s, is disconnected; bed, not seen, is offline.
		assertEquals(states[ConnState.DISCONNECTED.ordinal()], rowText(home, 0, R.id.light_state));
		assertEquals(states[ConnState.OFFLINE.ordinal()], rowText(home, 1, R.id.light_state));
		// While one light is still in reach, the offline panel stays hidden.
		assertFalse(home.isOfflineScreenVisible());

		idle(10000);
		// After 10 s more with no sighting, every light is offline and the panel shows.
		assertTrue(home.isOfflineScreenVisible());
		idle(7000);
		LightFixture.seen(LightFixture.light(B, ProductType.BLUEII));
		idle(3000);
		// Bed seen again hides the panel within 3 s.
		assertFalse(home.isOfflineScreenVisible());
	}

	@Test
	public void aFailedConnectionIsClosedAndQuickChangesReachTheLightOneByOne() throws Exception {
		LightFixture.store(A, "Desk", ProductType.BLUEII);
		ScreenHome home = home();
		// a connection that fails before its services are discovered is closed
		ListView list = home.findViewById(R.id.light_list);
		View box = ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.light_check)).getChildAt(0);
		box.performClick();
		idle(0);
		BluetoothGatt failed = shadowOf(adapter().getRemoteDevice(A)).getBluetoothGatts().get(0);
		// A disconnect with a non-zero status arrives before any service discovery, and it must
		// lead to close.
		shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothGatt.STATE_DISCONNECTED);
		assertTrue(shadowOf(failed).isClosed());

		// checked again, it connects, and two quick changes both reach a light that takes one write at a time
		box.performClick();
		box.performClick();
		idle(0);
		// The slow wrapper goes on the new GATT before any control write is made.
		List<String> taken = slow(LightFixture.connect(adapter().getRemoteDevice(A)));
		idle(2500);
		home.findViewById(R.id.menu_color).performClick();
		touch(home, 0, 0.875f);
		touch(home, 0, 0.55f);
		idle(10);
		// Both values arrive, so the second change was not lost while the first write was pending.
		LightFixture.await(() -> taken.contains("0,255,255,60,,,,,,") && taken.contains("0,255,255,50,,,,,,"));
	}

	/**
	 * Keeps each write the light takes. It takes 100 ms over a write and drops one that comes
	 * meanwhile, as the Bluetooth stack refuses a write while one is pending.
	 */
	private static List<String> slow(BluetoothGatt gatt) {
		final List<String> taken = new CopyOnWriteArrayList<String>();
		final AtomicBoolean busy = new AtomicBoolean();
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// compareAndSet checks and claims in one step, so of two writes on different
				// threads only one is taken. A write arriving while busy is dropped without
				// reaching the app's callback.
				if (busy.compareAndSet(false, true)) {
					taken.add(c.getStringValue(0));
					// 100,000,000 ns is 100 ms. parkNanos can return early, so the wait may be
					// shorter.
					LockSupport.parkNanos(100000000L);
					busy.set(false);
					// The app hears of a write only after the 100 ms, on the thread that wrote it.
					app.onCharacteristicWrite(g, c, status);
				}
			}
		});
		return taken;
	}

	/** The AddLightActivity ScreenHome started, in front of the paused ScreenHome. */
	private static AddLightActivity openAddLight(ActivityController<ScreenHome> home) {
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(AddLightActivity.class.getName(), intent.getComponent().getClassName());
		// Home is paused before the add screen is built, the order in which the platform moves
		// them.
		home.pause();
		return Robolectric.buildActivity(AddLightActivity.class, intent).setup().get();
	}

	/** The text of the view id in the light list's row at position. */
	private static String rowText(ScreenHome home, int position, int id) {
		ListView list = home.findViewById(R.id.light_list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Taps the disk at (dx, dy) radii from its centre, dy downwards. */
	private static void touch(ScreenHome home, float dx, float dy) {
		View disk = home.findViewById(R.id.control_view);
		// For example, a disk 400 wide and 300 high gives r = 150. touch(0, 0.875) then taps x =
		// 200, y = 150 + 131.25 = 281.25.
		float r = Math.min(disk.getWidth(), disk.getHeight()) / 2f;
		float x = disk.getWidth() / 2f + dx * r;
		float y = disk.getHeight() / 2f + dy * r;
		long now = SystemClock.uptimeMillis();
		disk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same time and place make a tap, not a drag.
		disk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}
}
