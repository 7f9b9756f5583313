/*
 * Tests MainActivity end to end against the real BLEService. The lights are Robolectric Bluetooth
 * shadows: scans are fed by calling the adapter's LE scan callback, connections by notifying a
 * shadow GATT, and every command is read back as the text last written to a GATT. Each test starts
 * from start(), which clears the service's static light lists, fakes the microphone and binds the
 * service. Most tests connect one or two lights with connect, switch views through the function
 * menu with click, and act through drag, pick or listen. Some work runs on real threads and
 * timers, so sleep waits in real time while idle only drains the main looper.
 */
package com.drasanex.blue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasanex.blue.LightFixture;
import com.drasanex.blue.R;
import com.drasanex.blue.utils.BLEService;
import com.drasanex.blue.utils.DeviceAdatper;
import com.drasanex.blue.utils.RingImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The jobs of ui.MainActivity, with Robolectric's Bluetooth shadows as the lights.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so tests can drive the activity through pause, resume and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private BluetoothAdapter adapter;
	/**
	 * Devices in the order the scan found them; index i matches "Light i" and the entry at i in
	 * lights.
	 */
	private final List<BluetoothDevice> found = new ArrayList<>();
	/**
	 * The GATT of each accepted light, in found order, used to read writes and send notifications.
	 */
	private final List<BluetoothGatt> lights = new ArrayList<>();
	/** Each AudioRecord the app has read from. */
	private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();

	@Before
	public void start() {
		// BLEService keeps its lights in static lists, which outlive one test.
		BLEService.gatts.clear();
		BLEService.drasanexDevices.clear();
		// The microphone: a loud 500 Hz square wave, a block of 256 samples each 32 ms.
		ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
			// Fills each block with a square wave of period 16 samples, eight high and eight low,
			// at full size.
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (i % 16 < 8 ? 20000 : -20000);
				}
				// The sleep makes reads take real time, as a microphone does, so the music threads
				// do not spin.
				sleep(32);
				return size;
			}
		};
		// Every AudioRecord the app builds gets the same source and is remembered, so tests can
		// check that each one was released.
		ShadowAudioRecord.setSourceProvider(recorder -> {
			recorders.add(recorder);
			return microphone;
		});
		Application app = RuntimeEnvironment.getApplication();
		BLEService service = Robolectric.setupService(BLEService.class);
		// MainActivity binding BLEService receives this service's binder, so the activity and the
		// test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BLEService.class), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		// The adapter whose shadow holds the scan callbacks the app registered.
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Test
	public void scanListsTheLightsAndConnectOrDisconnectSwitchesTheView() {
		assertTrue(content() instanceof DefaultFragment);
		find(2);
		ListView list = activity.findViewById(R.id.device_list);
		assertEquals(2, list.getCount());
		assertEquals("Light 1", ((TextView) row(list, 1).findViewById(R.id.blub_name)).getText());
		// A colour of 0 means the row has no connected background.
		assertEquals(0, ((ColorDrawable) row(list, 1).getBackground()).getColor());

		accept();
		// accept connects every found light, so both rows turn connected and the control view
		// replaces the default one.
		assertEquals(DeviceAdatper.CONNECTED_BG, ((ColorDrawable) row(list, 0).getBackground()).getColor());
		assertEquals(DeviceAdatper.CONNECTED_BG, ((ColorDrawable) row(list, 1).getBackground()).getColor());
		assertTrue(content() instanceof ControlFragment);

		// refresh: the lights, still around, are listed again, the first still shown connected
		click(R.id.text_refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(found.get(0), -50, new byte[0]);
		idle();
		// A re-found light that is still connected keeps its connected background.
		assertEquals(DeviceAdatper.CONNECTED_BG, ((ColorDrawable) row(list, 0).getBackground()).getColor());
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(found.get(1), -50, new byte[0]);
		idle();
		// Finding light 1 again does not add a second row.
		assertEquals(2, list.getCount());

		click(R.id.text_disconnect);
		assertTrue(shadowOf(lights.get(0)).isClosed() && shadowOf(lights.get(1)).isClosed());
		assertEquals(0, ((ColorDrawable) row(list, 0).getBackground()).getColor());
		assertTrue(content() instanceof DefaultFragment);
	}

	@Test
	public void leavingTheScreenRightAfterARefreshLeavesTheScanStopped() {
		// Here destroy comes before the delayed scan restart. Once that delay passes, no scan
		// callback may be left registered.
		find(1);
		click(R.id.text_refresh);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void aLightThatDropsIsClosed() {
		connect(2);
		// Only light 1 drops, so the service must close its GATT and still count light 0.
		shadowOf(lights.get(1)).notifyDisconnection(found.get(1).getAddress());
		idle();
		assertTrue(shadowOf(lights.get(1)).isClosed());
		assertEquals(1, activity.service.getDeviceNum());
	}

	@Test
	public void aDeviceWithoutTheLightsServiceIsLetGo() {
		find(1);
		click(R.id.text_connect);
		BluetoothGatt gatt = shadowOf(found.get(0)).getBluetoothGatts().get(0);
		// 180f is the only service this device offers, not the fff0 service the lights use.
		shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid("180f"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(gatt).notifyConnection(found.get(0).getAddress());
		idle();
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(0, activity.service.getDeviceNum());
	}

	@Test
	public void dragSendsColourAndBrightnessAndTheLightsReportBack() {
		connect(2);
		drag(content().getView(), 0, -60);
		TextView brightness = activity.findViewById(R.id.brightness_text);
		String percent = brightness.getText().toString();
		// A drag of 60 px upwards must move brightness off its starting 50%.
		assertTrue(percent, !percent.equals("50%") && percent.endsWith("%"));
		// Commands go out from a timer, so the test waits in real time before reading the writes.
		sleep(700);
		// Brightness drags send colour 0,0,0 and the percent, padded with commas to 18 characters;
		// for 62% that is "0,0,0,62" and ten commas.
		String command = pad("0,0,0," + percent.replace("%", ""), 18);
		assertEquals(command, written(0));
		assertEquals(command, written(1));

		// A notification on fff6 reports colour and brightness; its fourth field, 50, becomes the
		// shown percent.
		notifyFrom(0, "fff6", "255,0,0,50");
		assertEquals("50%", brightness.getText().toString());

		for (BluetoothGatt light : lights) {
			shadowOf(light).setRssi(-70);
		}
		// The signal strength is read back once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("75%", ((TextView) activity.findViewById(R.id.rssi_text)).getText().toString());
	}

	@Test
	public void theColourViewSendsAgainAfterPausesAndItsTimerEndsWhenItIsLeft() {
		// Timer threads that already exist are set aside, so only threads this test starts are
		// counted.
		Set<Thread> before = timers();
		connect(1);
		// Two pause and resume cycles must not stop the colour view from sending.
		controller.pause().resume();
		controller.pause().resume();
		drag(content().getView(), 0, -60);
		sleep(700);
		String percent = ((TextView) activity.findViewById(R.id.brightness_text)).getText().toString();
		assertEquals(pad("0,0,0," + percent.replace("%", ""), 18), written(0));

		click(R.id.menu_timer);
		sleep(100);
		// After a short wait the colour view's timer thread must have ended once the view is left.
		Set<Thread> left = timers();
		left.removeAll(before);
		assertTrue(left.toString(), left.isEmpty());
	}

	@Test
	public void aSidewaysDragSendsTheColourTheControlShows() {
		connect(1);
		drag(content().getView(), 80, 0);
		// The colour the control reports after the drag is the one that must be sent, with
		// brightness still at 50.
		int colour = ((YeelinkControlView) activity.findViewById(R.id.yeelink_control)).getColor();
		sleep(700);
		assertEquals(pad(Color.red(colour) + "," + Color.green(colour) + "," + Color.blue(colour) + ",50", 18),
				written(0));
	}

	@Test
	public void delayIsSentCancelledAndShownFromTheLightsReply() {
		connect(2);
		click(R.id.menu_timer);
		TimerView hour = activity.findViewById(R.id.hour);
		TimerView minute = activity.findViewById(R.id.minute);
		// Three hour steps from unset make 03 on the hour picker, and the minute drag makes 03:03.
		drag(hour, 0, -90);
		// The minutes to 03:03 are taken before and after the minute drag, so a minute boundary
		// passing during the drag still matches one of them.
		int before = minutesTo(3, 3);
		drag(minute, 0, -90);
		int after = minutesTo(3, 3);
		// Up by 3 steps from unset: 03:03.
		String command = written(0);
		// The delay goes out as minutes left and 0, padded to eight characters; at 01:00 that is
		// "123,0" and three commas.
		assertTrue(command, command.equals(pad(before + ",0", 8)) || command.equals(pad(after + ",0", 8)));
		assertEquals(command, written(1));

		// Cancelling writes "0,0" and six commas to every light.
		click(R.id.delay_cancel);
		assertEquals("0,0,,,,,", written(0));
		assertEquals("0,0,,,,,", written(1));

		// As with the command, the time 30 minutes ahead is taken both before and after the reply
		// to span a minute boundary.
		String soon = inMinutes(30);
		// "RTB 30,1" on fff4 tells the app the light's delay ends in 30 minutes, and the pickers
		// must then show that time of day.
		notifyFrom(0, "fff4", "RTB 30,1");
		// The pickers are read after a draw, as they are on screen.
		draw();
		String shown = hour.getTime() + ":" + minute.getTime();
		assertTrue(shown, shown.equals(soon) || shown.equals(inMinutes(30)));
	}

	@Test
	public void aDragCancelledByTheParentLeavesTheControlAndThePickersWorking() {
		connect(1);
		View control = content().getView();
		// Ended by a cancel, the sideways drag must not leave the control stuck in a half-finished
		// gesture.
		drag(control, 80, 0, MotionEvent.ACTION_CANCEL);
		// An up drag after the cancelled sideways one is a brightness drag again.
		drag(control, 0, -60);
		assertNotEquals("50%", ((TextView) activity.findViewById(R.id.brightness_text)).getText().toString());

		click(R.id.menu_timer);
		TimerView hour = activity.findViewById(R.id.hour);
		// A cancelled picker drag still counts its steps.
		drag(hour, 0, -90, MotionEvent.ACTION_CANCEL);
		drag(hour, 0, -60);
		// Up by 3 steps from unset, then by 2 more.
		assertEquals("05", hour.getTime());
	}

	@Test
	public void aPicturesColoursFlowOnTheLights() throws Exception {
		connect(2);
		click(R.id.menu_colorflow);
		// Writes are recorded from here, so each light's list starts with the flow's first
		// command.
		List<List<String>> writes = record();
		// 90x90: 40 columns red, 50 green.
		Bitmap picture = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, 40, 90, red);
		pick(picture);

		RingImageView ring = activity.findViewById(R.id.ringimage_img);
		// The ring orders colours by how much of the picture they fill, so green with 50 columns
		// comes before red with 40.
		assertEquals(Color.GREEN, ring.getColors().get(0).getKey().getI());
		assertEquals(Color.RED, ring.getColors().get(1).getKey().getI());
		for (List<String> light : writes) {
			// Up to 100 waits of 50 ms let each light's flow thread make its first five writes.
			for (int i = 0; i < 100 && light.size() < 5; i++) {
				sleep(50);
			}
			// Each flow starts with "TS" and "CE" padded to 20 characters, then one entry per
			// colour, then "CB".
			assertEquals(Arrays.asList("TS", pad("CE", 20)), light.subList(0, 2));
			// Each entry starts with its index; after those two characters, the colours may come
			// in either order.
			assertTrue(light.get(2).startsWith("0,") && light.get(3).startsWith("1,"));
			assertEquals(new HashSet<>(Arrays.asList(pad("255,0,0,100,6", 18), pad("0,255,0,100,6", 18))),
					new HashSet<>(Arrays.asList(light.get(2).substring(2), light.get(3).substring(2))));
			assertEquals(pad("CB", 20), light.get(4));
		}

		click(R.id.colorflow_cancel);
		// Cancelling writes a sixth command, "CE", to each light.
		assertEquals(pad("CE", 20), writes.get(0).get(5));
		assertEquals(pad("CE", 20), writes.get(1).get(5));
	}

	@Test
	public void aPickedFileThatIsNoPictureSendsNothing() throws Exception {
		connect(1);
		click(R.id.menu_colorflow);
		// One light, so only its list of writes is kept.
		List<String> writes = record().get(0);
		File file = File.createTempFile("picture", ".jpg");
		Files.write(file.toPath(), "no picture".getBytes());
		pick(file);
		sleep(200);
		// A file that does not decode as a picture starts no flow, so nothing is written.
		assertTrue(writes.toString(), writes.isEmpty());
	}

	@Test
	public void theRingLeavesOutAPicturesRareColours() throws Exception {
		connect(1);
		click(R.id.menu_colorflow);
		List<String> writes = record().get(0);
		// 90x90 black, a 20x20 red square and a 2x30 blue bar: 100 and 15 pixels at 45x45.
		Bitmap picture = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 20, 20, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(60, 0, 62, 30, paint);
		pick(picture);

		// Red goes all round; blue would have been drawn over its first 54 degrees.
		RingImageView ring = activity.findViewById(R.id.ringimage_img);
		Bitmap drawn = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(drawn));
		// The ring is drawn at a radius 70 px inside each edge; 27 degrees is the middle of the
		// arc blue would have taken.
		double radius = (ring.getWidth() - 140) / 2.0;
		double at = Math.toRadians(27);
		assertEquals(Color.RED, drawn.getPixel((int) (ring.getWidth() / 2 + radius * Math.cos(at)),
				(int) (ring.getWidth() / 2 + radius * Math.sin(at))));
		// The flow's writes end before the next test.
		for (int i = 0; i < 100 && !writes.contains(pad("CB", 20)); i++) {
			sleep(50);
		}
	}

	@Test
	public void musicTurnsTheMicrophoneIntoColoursAndRainbowGivesEachLightItsOwn() {
		connect(2);
		click(R.id.menu_music1);
		listen();
		String command = written(0);
		// The first music view sends four numbers padded to 18 characters, the same to both
		// lights.
		assertTrue(command, command.matches("\\d+,\\d+,\\d+,\\d+,*") && command.length() == 18);
		assertEquals(command, written(1));

		click(R.id.menu_music2);
		listen();
		for (int i = 0; i < 2; i++) {
			// The rainbow view gives light i the hue 150 + 180i, so the two lights get opposite
			// hues, 150 and 330.
			int colour = Color.HSVToColor(new float[] {150 + i * 180, 1, 1});
			String rgb = Color.red(colour) + "," + Color.green(colour) + "," + Color.blue(colour) + ",";
			assertTrue(written(i), written(i).startsWith(rgb) && written(i).length() == 18);
		}
	}

	@Test
	public void rainbowGoesOnWhenALightDropsWhileTheColoursAreWritten() {
		connect(2);
		click(R.id.menu_music2);
		// Light 1 drops while the writing thread waits to write to it, after its write to light 0.
		final List<String> writes = new CopyOnWriteArrayList<>();
		// The app's own callback is kept and every write is still passed on to it below, so the
		// test only watches the writes.
		final BluetoothGattCallback app = shadowOf(lights.get(0)).getGattCallback();
		shadowOf(lights.get(0)).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				// Only the first write of colour text on fff1 to light 0 starts the drop.
				if (c.getUuid().equals(uuid("fff1")) && writes.add(c.getStringValue(0)) && writes.size() == 1) {
					final Thread writer = Thread.currentThread();
					new Thread(() -> {
						// Waits until the writing thread sleeps before its next write, or has
						// ended, then drops light 1.
						while (writer.isAlive() && writer.getState() != Thread.State.TIMED_WAITING) {
							Thread.onSpinWait();
						}
						shadowOf(lights.get(1)).notifyDisconnection(found.get(1).getAddress());
					}).start();
				}
				app.onCharacteristicWrite(gatt, c, status);
			}
		});
		listen();
		// At least two writes to light 0 and a closed light 1 show the rainbow carried on past the
		// drop.
		assertTrue(writes.toString(), writes.size() >= 2 && shadowOf(lights.get(1)).isClosed());
	}

	@Test
	public void theMusicViewFillsTheMicAndBothMusicViewsReleaseTheMicrophoneWhenLeft() {
		connect(1);
		click(R.id.menu_music1);
		Bitmap mic = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mic)).getDrawable()).getBitmap();
		// A copy of the mic picture as first shown, since the view draws the sound level into the
		// shown bitmap itself.
		Bitmap shown = mic.copy(Bitmap.Config.ARGB_8888, false);
		listen();
		assertFalse(shown.sameAs(mic));

		click(R.id.menu_music2);
		listen();
		// One recorder for each music view, and both must be released; a released AudioRecord
		// reports STATE_UNINITIALIZED.
		assertEquals(2, recorders.size());
		for (AudioRecord recorder : recorders) {
			assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		}
	}

	@Test
	public void theFunctionMenuSwitchesViewsOnlyWhileALightIsConnected() {
		// With no light connected, the menu leaves the default view in place.
		click(R.id.menu_timer);
		assertTrue(content() instanceof DefaultFragment);
		connect(1);
		int[] entries = {R.id.menu_timer, R.id.menu_colorflow, R.id.menu_music1, R.id.menu_music2, R.id.menu_color};
		Class<?>[] views = {DelayFragment.class, ColorFlowFragment.class, AudioFragment.class,
				Audio2Fragment.class, ControlFragment.class};
		for (int i = 0; i < entries.length; i++) {
			click(entries[i]);
			assertEquals(views[i], content().getClass());
		}
	}

	private void idle() {
		// Runs only what is queued on the main looper; it does not wait for other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so helpers and lambdas that sleep need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idles so the click's queued work, such as a fragment switch, is done before the caller
		// checks.
		idle();
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
	}

	private static View row(ListView list, int position) {
		// Builds the row afresh from the adapter, so it shows current data without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	private static String pad(String command, int length) {
		// Commands have a fixed length filled up with commas: pad("CE", 20) is "CE" and 18 commas;
		// longer text is left as is.
		while (command.length() < length) {
			command += ",";
		}
		return command;
	}

	private static UUID uuid(String id) {
		// Expands a 16-bit id into a full UUID on the Bluetooth base UUID.
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	/** Minutes from now until the next hour:minute, a whole day when that is now. */
	private static int minutesTo(int hour, int minute) {
		Calendar now = Calendar.getInstance();
		// The 1440 keeps the difference positive before the modulo: at 23:00, 03:03 is (183 - 1380
		// + 1440) % 1440 = 243 minutes away.
		int left = (hour * 60 + minute - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440;
		// A zero wait becomes a whole day: at 03:03, 03:03 is 1440 minutes away.
		return left == 0 ? 1440 : left;
	}

	/** The time of day in the given minutes, as the pickers show it. */
	private static String inMinutes(int minutes) {
		Calendar time = Calendar.getInstance();
		// Calendar carries past midnight, so at 23:50 this gives 00:20.
		time.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	/** Draws the window, as the screen does after a change. */
	private void draw() {
		View window = activity.getWindow().getDecorView();
		// A throwaway bitmap the size of the window, so that every view runs its draw code.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Lets the scan find n lights. */
	private void find(int n) {
		for (int i = 0; i < n; i++) {
			// i is one digit of the address, so n must stay under 10.
			BluetoothDevice light = adapter.getRemoteDevice("00:00:00:00:00:0" + i);
			shadowOf(light).setName("Light " + i);
			// Each light is fed to the one LE scan callback the app registered, so a scan must be
			// running.
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(light, -50, new byte[0]);
			found.add(light);
		}
		idle();
	}

	/** Taps "connect"; each light found accepts and offers the lights' GATT service. */
	private void accept() {
		click(R.id.text_connect);
		for (BluetoothDevice light : found) {
			// The first GATT the app opened to this light.
			BluetoothGatt gatt = shadowOf(light).getBluetoothGatts().get(0);
			BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			// Writable characteristics fff1 to fffe, so every command the app sends has a place to
			// go.
			for (char c : "123456789abcde".toCharArray()) {
				service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff" + c),
						BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			}
			shadowOf(gatt).addDiscoverableService(service);
			// Reporting the connection makes the app discover the service; 180f devices in another
			// test get only that step.
			shadowOf(gatt).notifyConnection(light.getAddress());
			lights.add(gatt);
		}
		idle();
	}

	private void connect(int n) {
		find(n);
		accept();
	}

	/** The text BLEService last wrote to light i. */
	private String written(int i) {
		// Turns the bytes the shadow last saw written into text with the default charset.
		return new String(shadowOf(lights.get(i)).getLatestWrittenBytes());
	}

	/** Light i notifies value on the characteristic with the given id. */
	private void notifyFrom(int i, String id, String value) {
		BluetoothGatt gatt = lights.get(i);
		BluetoothGattCharacteristic c = gatt.getService(uuid("fff0")).getCharacteristic(uuid(id));
		c.setValue(value);
		// The app's GATT callback is called directly, as if the light had sent the change.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	/** Writes picture to a file and picks it. */
	private void pick(Bitmap picture) throws Exception {
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality value, so the picture arrives unchanged.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pick(file);
	}

	/** Taps the ring and picks file in the picker it opens. */
	private void pick(File file) {
		// Tapping the ring must start an ACTION_GET_CONTENT picker for a result, which is answered
		// with the file.
		click(R.id.ringimage_img);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/** The live threads of java.util.Timer. */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its thread "Timer-" and a number unless given a name.
			if (thread.getName().startsWith("Timer-")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	/** Keeps, per light, the text of each write from now on. */
	private List<List<String>> record() {
		List<List<String>> all = new ArrayList<>();
		for (BluetoothGatt gatt : lights) {
			// One list per light, in the order of lights.
			all.add(LightFixture.record(gatt));
		}
		return all;
	}

	/** A finger down in the middle of view, moved by dx, dy px in five steps (drawn between) and lifted. */
	private void drag(View view, float dx, float dy) {
		drag(view, dx, dy, MotionEvent.ACTION_UP);
	}

	/** The drag above, ended by the given action: an up, or a cancel as when a parent takes the gesture. */
	private void drag(View view, float dx, float dy, int end) {
		// The finger starts at the view's centre.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			// Five moves of a fifth of the way each, 20 ms apart. Idling and drawing between them
			// lets the view act on each step.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
					x + dx * step / 5, y + dy * step / 5, 0));
			idle();
			draw();
		}
		// The end event lands on the full offset, 120 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, end, x + dx, y + dy, 0));
		idle();
	}

	/** Lets the music view listen for 1.6 s (its first command goes out after 1 s), then stops it. */
	private void listen() {
		// 32 rounds of 50 ms make 1.6 s, each idling and drawing so the music view can update and
		// send.
		for (int i = 0; i < 32; i++) {
			idle();
			draw();
			sleep(50);
		}
		// Switching to the colour view ends the music view, and the 400 ms let its threads finish
		// their last writes.
		click(R.id.menu_color);
		sleep(400);
	}
}
