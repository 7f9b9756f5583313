/*
 * Drives the beacon screens on Robolectric. The first test walks the brand, search, event and
 * action screens and checks the rule text each light receives. The second seeds beacons and their
 * light links in the database, then checks the beacon list, the configuration screen and the light
 * picker. Helpers build the pieces: connected stores and connects a light, band fakes a named
 * remote device, and search feeds scan results and returns the screen the search opens. beacon and
 * configure write rows directly through DbUtils. Each later screen is started from the intent its
 * predecessor launched, taken by next.
 */
package com.drasanex.blue.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.common.models.BeaconLightModel;
import com.drasanex.common.models.BeaconModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.models.enums.ProductType;
import com.lidroid.xutils.DbUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends LightFixture {

	/**
	 * The band's address as bytes, copied into each scan record at the offset its brand reads. HEX
	 * is the same six bytes in lowercase hex, the form the written rule carries.
	 */
	private static final byte[] MAC = { (byte) 0xc8, 0x0f, 0x10, 0x2a, 0x3b, 0x04 };
	private static final String HEX = "c80f102a3b04";

	/** Job 4: brand, search, event and action write the beacon rule to each selected, connected light. */
	@Test
	public void beaconSetUpWritesTheRuleToEachSelectedConnectedLight() throws Exception {
		// Desk and shelf are selected and hall is not. Hall getting no write at the end shows that
		// the rule goes only to selected lights.
		BluetoothGatt desk = connected(A, ProductType.BLUEII, true);
		BluetoothGatt shelf = connected(B, ProductType.BLUESTRIPS, true);
		BluetoothGatt hall = connected(C, ProductType.BLUEII, false);

		// a bong band: the MAC is bytes 21-26 of its record; a long press turns the lights on
		byte[] record = new byte[27];
		// Only the MAC is set; every other byte of the record stays zero.
		System.arraycopy(MAC, 0, record, 21, 6);
		Intent found = search(R.id.beacon_brand_bong, band("bong 2"), record);
		Activity event = start(BeaconEventSelectActivity.class, found);
		event.findViewById(R.id.beacon_event_longpress).performClick();
		start(BeaconActionSelectActivity.class, next(event)).findViewById(R.id.beacon_action_turnon).performClick();
		// The expected rule is built from "BC", the MAC as hex, eight zeros, then four two-digit
		// fields. Those fields differ from the click-and-turn-off rule below, so they follow the
		// event and action picked.
		String on = "BC" + HEX + "00000000" + "B0" + "03" + "01" + "01";
		assertEquals(on, LightFixture.written(desk, BLEServiceType.EFFECT, on));
		assertEquals(on, LightFixture.written(shelf, BLEServiceType.EFFECT, on));

		// a mi band is known by its maker data, its MAC is bytes 18-23; it has no long press
		byte[] plain = new byte[24];
		byte[] mi = new byte[24];
		// Five maker bytes at offset 12 mark the record as a mi band. The all-zero plain record
		// lacks them, so its search opens nothing, as the assertNull below shows.
		System.arraycopy(new byte[] { (byte) 0xff, 0x57, 0x01, (byte) 0xda, 0x05 }, 0, mi, 12, 5);
		System.arraycopy(MAC, 0, mi, 18, 6);
		assertNull(search(R.id.beacon_brand_mi, band("MI1S"), plain));
		event = start(BeaconEventSelectActivity.class, search(R.id.beacon_brand_mi, band("MI1S"), mi));
		// The mi brand hides long press, so click is the event chosen.
		assertEquals(View.GONE, event.findViewById(R.id.beacon_event_longpress).getVisibility());
		event.findViewById(R.id.beacon_event_click).performClick();
		start(BeaconActionSelectActivity.class, next(event)).findViewById(R.id.beacon_action_turnoff).performClick();
		String off = "BC" + HEX + "00000000" + "01" + "01" + "01" + "00";
		assertEquals(off, LightFixture.written(desk, BLEServiceType.EFFECT, off));
		assertEquals(off, LightFixture.written(shelf, BLEServiceType.EFFECT, off));
		// The unselected hall light gets no write for either rule.
		assertNull(shadowOf(hall).getLatestWrittenBytes());
	}

	/** Job 5: the stored beacons, a beacon's lights by kind, and the picker of online lights. */
	@Test
	public void beaconListShowsItsLightsByKindAndThePickerChoosesOnlineLights() throws Exception {
		DrasanexDevice desk = LightFixture.store(A, "Desk", ProductType.BLUEII);
		DrasanexDevice shelf = LightFixture.store(B, "Shelf", ProductType.BLUESTRIPS);
		DrasanexDevice hall = LightFixture.store(C, "Hall", ProductType.BLUEII);
		// Once offline, hall is still listed under its beacon but left out of the picker, even
		// though it is a BLUEII like desk.
		hall.setConnState(ConnState.OFFLINE);
		configure(beacon("Band"), desk, shelf);
		configure(beacon("Key ring"), hall);

		Activity list = Robolectric.buildActivity(BeaconListActivity.class).setup().get();
		ListView beacons = (ListView) list.findViewById(android.R.id.list);
		// Both saved beacons are listed, Band before Key ring.
		assertEquals("[Band, Key ring]", names(beacons));
		// Clicking Band opens its configuration, which splits its lights into a BLUEII list and a
		// strips list.
		beacons.performItemClick(null, 0, 0);
		Activity conf = start(BeaconLightConfActivity.class, next(list));
		assertEquals("[Desk]", names((ListView) conf.findViewById(R.id.beacon_light_conf_blueII)));
		ListView strips = (ListView) conf.findViewById(R.id.beacon_light_conf_strips);
		assertEquals("[Shelf]", names(strips));
		// Clicking the strips row selects shelf alone and leads on to the brand screen.
		strips.performItemClick(null, 0, 0);
		assertTrue(shelf.getDeviceModel().isSelected() && !desk.getDeviceModel().isSelected());
		assertEquals(BeaconBrandActivity.class.getName(), next(conf).getComponent().getClassName());

		Activity select = Robolectric.buildActivity(BeaconLightSelectActivity.class).setup().get();
		ListView blueII = (ListView) select.findViewById(R.id.beacon_light_select_blueII);
		assertEquals("[Desk]", names(blueII));
		assertEquals("[Shelf]", names((ListView) select.findViewById(R.id.beacon_light_select_strips)));
		View next = select.findViewById(R.id.beacon_light_select_next);
		// next stays unclickable until a light is checked. Clicking the same row toggles it, so
		// the second click below makes next unclickable again.
		assertFalse(next.isClickable());
		blueII.performItemClick(null, 0, 0);
		// The row is built afresh by the adapter, so its checked box shows that the click reached
		// the adapter's data.
		assertTrue(((CheckBox) blueII.getAdapter().getView(0, null, blueII).findViewById(R.id.beacon_item_state)).isChecked());
		assertTrue(next.isClickable());
		blueII.performItemClick(null, 0, 0);
		assertFalse(next.isClickable());
		// A third click checks desk again before next is pressed.
		blueII.performItemClick(null, 0, 0);
		next.performClick();
		assertTrue(desk.getDeviceModel().isSelected());
		// Shelf was selected on the configuration screen above and is no longer selected, so the
		// picker's choice replaces the earlier one.
		assertFalse(shelf.getDeviceModel().isSelected());
		assertEquals(BeaconBrandActivity.class.getName(), next(select).getComponent().getClassName());
	}

	/** A stored, connected light, selected or not; returns its GATT. */
	private static BluetoothGatt connected(String address, ProductType type, boolean selected) {
		// The address doubles as the stored name.
		DrasanexDevice light = LightFixture.store(address, address, type);
		light.getDeviceModel().setSelected(selected);
		// The model is told to connect before the fixture's connect returns the GATT whose writes
		// the test reads.
		light.connect();
		return LightFixture.connect(light.getBluetoothDevice());
	}

	private static BluetoothDevice band(String name) {
		// Same address as MAC, so the device and the MAC in its record agree.
		BluetoothDevice band = LightFixture.adapter().getRemoteDevice("C8:0F:10:2A:3B:04");
		shadowOf(band).setName(name);
		return band;
	}

	/**
	 * Picks the brand, lets the search see the band with this record twice, as a band that keeps
	 * advertising is seen; the screen it opens, if any: not at once, but once, two seconds later.
	 */
	private static Intent search(int brandRow, BluetoothDevice band, byte[] record) {
		Activity brand = Robolectric.buildActivity(BeaconBrandActivity.class).setup().get();
		brand.findViewById(brandRow).performClick();
		ActivityController<BeaconSearchActivity> search = Robolectric.buildActivity(BeaconSearchActivity.class, next(brand)).setup();
		// The band is seen twice, and after each sighting no screen has been started yet.
		for (int seen = 0; seen < 2; seen++) {
			for (LeScanCallback scan : shadowOf(LightFixture.adapter()).getLeScanCallbacks()) {
				scan.onLeScan(band, -60, record);
			}
			assertNull(next(search.get()));
		}
		// After two seconds exactly one screen is started. A second next finds none, so a band
		// that keeps advertising is reported once.
		LightFixture.idle(2000);
		Intent found = next(search.get());
		assertNull(next(search.get()));
		// The search screen is paused before returning, as it would be when the found screen comes
		// to the front.
		search.pause();
		return found;
	}

	private static String names(ListView list) {
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each adapter item is a map, read here by its "name" key.
			names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
		}
		return names.toString();
	}

	/** The app only reads stored beacons, so BeaconModel has no setters: the name is set as a stored row's would be. */
	private static BeaconModel beacon(String name) throws Exception {
		BeaconModel beacon = new BeaconModel();
		// getDeclaredField throws NoSuchFieldException if the field is renamed, which fails the
		// test at once.
		Field field = BeaconModel.class.getDeclaredField("name");
		field.setAccessible(true);
		field.set(beacon, name);
		// configure reads getId, so each beacon is saved here before it is linked to lights.
		DbUtils.create(RuntimeEnvironment.getApplication()).save(beacon);
		return beacon;
	}

	private static void configure(BeaconModel beacon, DrasanexDevice... lights) throws Exception {
		for (DrasanexDevice light : lights) {
			// One link row per light, joining the beacon's id with the id of the light's device
			// model.
			BeaconLightModel model = new BeaconLightModel();
			model.setBeaconModelId(beacon.getId());
			model.setDeviceModelId(light.getDeviceModel().getId());
			DbUtils.create(RuntimeEnvironment.getApplication()).save(model);
		}
	}
}
