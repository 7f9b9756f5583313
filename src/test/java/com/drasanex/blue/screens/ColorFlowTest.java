/*
 * Tests the colour flow of the home screen. Opening the picker, choosing colours, importing a
 * photo and letting go of the speed slider each produce a run of writes to the light's colour-flow
 * characteristic, which sent checks in order. The picker is a separate activity started for a
 * result. openPicker keeps its intent in pick, and closePicker hands the picker's result back to
 * home, the fixture's home screen.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.COLORFLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.GridView;
import android.widget.SeekBar;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorFlowTest extends LightFixture {

	/**
	 * The closing entry after each flow's colour entries. It is also what switching the menu to
	 * the flow sends first.
	 */
	private static final String CB = "CB,,,,,,,,,,,,,,,,,,";

	/** The intent that opened the colour picker. */
	private Intent pick;

	@Test
	public void pickedColoursAPhotoAndTheSpeedSliderEachSendTheFlow() throws Exception {
		BluetoothGatt gatt = checkDesk();
		ColorFlowSelectActivity select = openPicker(gatt);
		GridView grid = select.findViewById(R.id.choose_color_list);
		// One colour leaves OK disabled and two enable it. Five colours (cells 0, 4, 8, 2, 6)
		// disable it again. Tapping 6 and 2 a second time removes them, leaving 0, 4 and 8 for the
		// three entries sent below.
		tap(grid, 0);
		assertFalse(select.findViewById(R.id.ok).isEnabled());
		tap(grid, 4);
		assertTrue(select.findViewById(R.id.ok).isEnabled());
		tap(grid, 8);
		tap(grid, 2);
		tap(grid, 6);
		assertFalse(select.findViewById(R.id.ok).isEnabled());
		tap(grid, 6);
		tap(grid, 2);
		select.findViewById(R.id.ok).performClick();
		closePicker(select);
		// Three cells give entries numbered 0 to 2, each with its RGB, then 100, speed 2 and a run
		// of commas, followed by CB.
		sent(gatt, "0,255,0,0,100,2,,,,,", "1,0,255,0,100,2,,,,,", "2,0,0,255,100,2,,,,,", CB);

		// a picked file that is no picture is passed over
		pickPhoto("content://photos/0", "no picture".getBytes());
		// The 90 by 90 photo yields two entries, green before red.
		pickPhoto("content://photos/1", greenAndRed());
		sent(gatt, "0,0,255,0,100,2,,,,,", "1,255,0,0,100,2,,,,,", CB);

		// Letting go at the slowest end resends the flow with speed 10 in place of 2; only its
		// first entry is checked.
		slowest();
		sent(gatt, "0,0,255,0,100,10,,,,");
	}

	@Test
	public void backingOutOfThePickerKeepsTheFlowThatTheSpeedSliderSends() throws Exception {
		BluetoothGatt gatt = checkDesk();
		ColorFlowSelectActivity select = openPicker(gatt);
		// back(null) leaves the picker without a choice, so after the slider the flow sent is the
		// one home already held, now at speed 10.
		select.back(null);
		closePicker(select);
		slowest();
		sent(gatt, "0,32,225,242,100,10,", "1,46,223,142,100,10,");
	}

	/** Switches the disk to the colour flow and opens the colour picker from it. */
	private ColorFlowSelectActivity openPicker(BluetoothGatt gatt) throws InterruptedException {
		home.findViewById(R.id.menu_flow).performClick();
		sent(gatt, CB);
		home.findViewById(R.id.flowing_btn_selectcolor).performClick();
		// Kept in pick because receiveResult delivers the result against this same intent.
		pick = shadowOf(home).getNextStartedActivityForResult().intent;
		return start(ColorFlowSelectActivity.class, pick);
	}

	/** ScreenHome gets the picker's result. */
	private void closePicker(ColorFlowSelectActivity select) {
		// Delivers the picker's result code and data to home as if the picker had finished. It
		// must run after the picker has set its result.
		shadowOf(home).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** The user picks a file with these bytes from the photo button. */
	private void pickPhoto(String uri, byte[] bytes) {
		home.findViewById(R.id.flowing_btn_pic).performClick();
		// The photo button starts a chooser for a result. The URI gets its bytes before the result
		// arrives, so home reads exactly these bytes from it.
		Intent get = shadowOf(home).getNextStartedActivityForResult().intent;
		Uri photo = Uri.parse(uri);
		shadowOf(home.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(bytes));
		shadowOf(home).receiveResult(get, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** The speed slider is let go at its slowest end. */
	private void slowest() {
		SeekBar speed = home.findViewById(R.id.flowing_speed);
		speed.setProgress(0);
		// The flow is sent when the slider is let go, so the stop-tracking callback is called
		// directly after the progress is moved.
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
	}

	/** The light's colour-flow characteristic gets these values in turn. */
	private static void sent(BluetoothGatt gatt, String... values) throws InterruptedException {
		for (String value : values) {
			// The values are checked in the order given.
			assertEquals(value, LightFixture.written(gatt, COLORFLOW, value));
		}
	}

	private static void tap(GridView grid, int position) {
		// A cell built fresh by the adapter is clicked, so the grid needs no layout of its own
		// children.
		grid.getAdapter().getView(position, null, grid).performClick();
	}

	/** A PNG photo, two thirds green and one third red. */
	private static byte[] greenAndRed() {
		// Green everywhere, then red over x from 60 to 90: the right third of a 90-pixel-wide
		// image.
		Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(60, 0, 90, 90, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
