/*
 * Tests the scene list on the home screen: the seeded scenes, sending a scene to a checked light,
 * adding scenes with a taken name refused, setting the default colour, and swiping a row to reveal
 * and use its delete button. After the fixture's reset, the stored list is read back through the
 * content service to check what was kept. The swipe helper builds the touch events by hand. The
 * second test checks that it still reaches its own row in a scrolled list.
 */
package com.drasanex.blue.screens;

import static com.drasanex.common.models.enums.BLEServiceType.CONTROL;
import static com.drasanex.common.models.enums.BLEServiceType.EFFECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest extends LightFixture {

	/**
	 * Regex: the fixed colour, any brightness, then one or more commas.
	 */
	private static final String ROMANTIC = "255,171,0,\\d+,+";

	@Test
	public void scenesAreSeededSentAddedSetAsDefaultAndDeleted() throws Exception {
		BluetoothGatt gatt = checkDesk();
		home.showScene(null);
		LightFixture.idle(100);
		ListView list = home.findViewById(android.R.id.list);
		// The four seeded scenes.
		assertEquals(4, list.getCount());

		// Romantic, tapped in colour-temperature mode: the light gets its colour, not a temperature
		// (its colour and its brightness go as two commands, on threads that may swap them)
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(LightFixture.written(gatt, CONTROL, ROMANTIC).matches(ROMANTIC));
		// Reading, tapped in colour mode: its temperature goes out, and no colour before it
		List<String> writes = LightFixture.record(gatt);
		list.performItemClick(list.getChildAt(2), 2, 2);
		LightFixture.await(() -> LightFixture.sent(writes, "CLTMP 3971,98,+"));
		assertFalse(LightFixture.sent(writes, "\\d+,\\d+,\\d+,98,+"));

		LightFixture.idle(400);
		home.showScene(null);
		addScene(home, "Evening");
		// A name equal to the seeded nature scene's is refused with a toast, and its dialog stays
		// open until dismissed.
		addScene(home, home.getString(R.string.scene_nature));
		assertEquals(home.getString(R.string.scene_save_failed_tips), ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();

		home.findViewById(R.id.scenes_btn_default_color).performClick();
		LightFixture.idle(0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Confirming the default-colour dialog sends "DF" to the effect characteristic.
		assertEquals("DF", LightFixture.written(gatt, EFFECT, "DF"));

		LightFixture.idle(100);
		View row = list.getChildAt(0);
		// Swiping row 0 left reveals its back view, which holds the delete button.
		swipe(list, row, -200);
		assertTrue(row.findViewById(R.id.scenes_back).isShown());
		row.findViewById(R.id.scenes_delete).performClick();
		LightFixture.idle(100);
		// Evening made five rows, and the delete leaves four. The stored list below shows that the
		// row removed was none of Romantic, Reading, Party or Evening.
		assertEquals(4, list.getCount());

		LightFixture.reset();
		List<String> stored = new ArrayList<String>();
		// Read after the fixture's reset, so the list comes from storage rather than from the
		// screen.
		for (SceneModel scene : ServiceManager.getContentService().getSceneList()) {
			stored.add(scene.getName() + " " + scene.getValue());
		}
		// Evening stores the same value as Reading, the last scene sent before it was added.
		assertEquals("[" + home.getString(R.string.scene_romantic) + " 255,171,0,75,,,,,,, "
				+ home.getString(R.string.scene_reading) + " CLTMP 3971,98,,,,,, " + home.getString(R.string.scene_party) + " "
				+ "0,255,0,0,100,2,,,,,;1,0,0,255,100,2,,,,,;2,0,255,0,100,2,,,,,;CB,,,,,,,,,,,,,,,,,,, "
				+ "Evening CLTMP 3971,98,,,,,]", stored.toString());
	}

	@Test
	public void aRowOfTheScrolledListOpensAndClosesItsOwnBackView() {
		// Twenty scenes on top of the seeds make the list long enough to scroll.
		for (int i = 0; i < 20; i++) {
			SceneModel scene = new SceneModel();
			scene.setName("Scene " + i);
			scene.setValue("CLTMP 3971,98,,,,,");
			ServiceManager.getContentService().addScene(scene);
		}
		ScreenHome home = LightFixture.home();
		home.showScene(null);
		ListView list = home.findViewById(android.R.id.list);
		// After setSelection(12), child 0 is no longer item 0, so the swipe must hit the row at
		// its place on screen.
		list.setSelection(12);
		LightFixture.idle(100);
		View row = list.getChildAt(0);
		swipe(list, row, -200);
		assertTrue(row.findViewById(R.id.scenes_back).isShown());
		swipe(list, row, 200);
		assertFalse(row.findViewById(R.id.scenes_back).isShown());
	}

	private static void addScene(ScreenHome home, String name) {
		home.findViewById(R.id.scenes_btn_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_content_edit)).setText(name);
		dialog.findViewById(android.R.id.button1).performClick();
		LightFixture.idle(0);
	}

	/** Drags the row sideways by dx pixels, to the left when dx is negative. */
	private static void swipe(ListView list, View row, float dx) {
		// y is the row's vertical centre in the list's coordinates, since getTop is relative to
		// the list. x at 80% of the width leaves room to move left.
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() * 0.8f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move comes 50 ms after the down and the up 100 ms after it. The 300 ms idle
		// afterwards lets the row finish sliding.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		LightFixture.idle(300);
	}
}
