/*
 * Test base that fakes lights with Robolectric's Bluetooth shadows and drives the app through its
 * main looper. A test usually stores a light with store(), starts ScreenHome with home(), checks
 * its row with check() and answers the resulting connectGatt with connect(). Then notify() feeds
 * the app values, and written() or record() with sent() inspect what the app wrote back. Because
 * the app posts its handler calls to the main looper, each helper that triggers app work idles
 * that looper before returning. Only server and urlProperty belong to an instance, and
 * dropServices() cleans them up.
 */
package com.drasanex.blue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drasanex.blue.screens.ScreenHome;
import com.drasanex.common.models.BLEDevice;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ProductType;
import com.drasanex.common.services.impl.ServiceManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen tests' base: lights, for which Robolectric's Bluetooth shadows stand in, and a
 * loopback HTTP server. A light is the adapter's BluetoothDevice for its address, advertising the
 * name of its kind; once the app has called connectGatt, connect() gives it the fff0 service with
 * every characteristic. After each test the app's services and the server are gone.
 */
public abstract class LightFixture {

	/** The lights' addresses. */
	protected static final String A = "00:11:22:33:44:01";
	protected static final String B = "00:11:22:33:44:02";
	protected static final String C = "00:11:22:33:44:03";

	/**
	 * Indexed by ProductType ordinal, so this order must stay BLUE, BLUEII, BLUESTRIPS; each text
	 * is the name NetworkService.getProductType accepts for that kind.
	 */
	private static final String[] NAMES = { "Drasanex Blue", "Drasanex Blue II", "LightStrips" };

	/** ScreenHome, as checkDesk started it. */
	protected ScreenHome home;
	/**
	 * Set only by serve(); when it is null no server was started in this test, and dropServices()
	 * skips that cleanup.
	 */
	private HttpServer server;
	private String urlProperty;

	@After
	public void dropServices() throws Exception {
		if (server != null) {
			// stop(0) closes the server without waiting for exchanges in progress; the property is
			// then cleared so the next test cannot reach a stale port.
			server.stop(0);
			System.clearProperty(urlProperty);
		}
		// Runs even without a server, so every test starts with newly built services and no
		// refresh timer.
		reset();
	}

	/** Stores the BLUEII light "Desk" at A, starts ScreenHome and checks the light; returns its GATT. */
	protected BluetoothGatt checkDesk() {
		store(A, "Desk", ProductType.BLUEII);
		home = home();
		// Row 0, since Desk is the only stored light.
		return checkAndQuery(home, 0, A);
	}

	/** Serves handler on a loopback port, and the app's URL in this system property names it. */
	protected void serve(String property, HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context receives every path.
		server.createContext("/", handler);
		server.start();
		urlProperty = property;
		// Built from the port actually bound, with a trailing slash.
		System.setProperty(property, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Runs the main looper until the condition holds (HTTP answers come from other threads). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep and a looper pass, about 5 s, so a slow HTTP answer
		// can still be posted and run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held; the check is repeated so that a change in
		// the last round counts.
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the activity with this intent, as the app's own startActivity would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent the activity last started. */
	public static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Drops ServiceManager's services (its reset() is package-private). */
	public static void reset() throws Exception {
		// Reflection reaches the package-private static method; invoke takes null because the
		// method is static.
		Method reset = ServiceManager.class.getDeclaredMethod("reset");
		reset.setAccessible(true);
		reset.invoke(null);
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
	}

	/** The light of this kind at address, advertising its kind's name. */
	public static BluetoothDevice light(String address, ProductType type) {
		// The adapter returns the device for an address, and the shadow sets the name that a scan
		// will read.
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(NAMES[type.ordinal()]);
		return device;
	}

	/** Stores a light as AddLightActivity does, under the given name; returns the app's device. */
	public static DrasanexDevice store(String address, String name, ProductType type) {
		// Built the way NetworkService.onLightSeen builds a scanned light, but stored straight
		// into the content service instead of being reported through a scan.
		DeviceModel model = new DeviceModel();
		model.setName(name);
		model.setAddress(address);
		model.setProductType(type.ordinal());
		DrasanexDevice device = new BLEDevice();
		device.setDeviceModel(model);
		// The device advertises its kind's name, so a later scan of this address recognises it as
		// a light.
		device.setBluetoothDevice(light(address, type));
		ServiceManager.getContentService().addLight(device);
		return device;
	}

	/** Every running scan sees these lights; the main looper then runs. */
	public static void seen(BluetoothDevice... lights) {
		// Every registered callback hears every light; NetworkService ignores the rssi and scan
		// record passed here.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
			for (BluetoothDevice light : lights) {
				callback.onLeScan(light, -50, new byte[0]);
			}
		}
		// NetworkService's callback only posts its work, so the looper must run before the app has
		// handled the lights.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the app's last connectGatt to this light: connected, with the fff0 service. */
	public static BluetoothGatt connect(BluetoothDevice light) {
		List<BluetoothGatt> gatts = shadowOf(light).getBluetoothGatts();
		// The last gatt belongs to the app's latest connectGatt to this light.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(uuid(BLEServiceType.MAIN),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BLEServiceType type : BLEServiceType.values()) {
			// MAIN is the service itself, and UNKNOWN has no UUID, so uuid() would throw on it.
			if (type != BLEServiceType.MAIN && type != BLEServiceType.UNKNOWN) {
				BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(type),
						BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_WRITE);
				// Each characteristic has write and notify properties and a descriptor, so the app
				// can both write to it and subscribe to it.
				c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
						BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(c);
			}
		}
		// The service is registered before the connection is announced, so it is ready for the
		// app's service discovery.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(light.getAddress());
		// Runs the connection callbacks the app posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return gatt;
	}

	/** The light sends a notification of this type with this value; the main looper then runs. */
	public static void notify(BluetoothGatt gatt, BLEServiceType type, String value) {
		BluetoothGattCharacteristic c = gatt.getService(uuid(BLEServiceType.MAIN)).getCharacteristic(uuid(type));
		// The value is set on the same characteristic object the app looks up, and then the app's
		// own callback is called as if the light had sent it.
		c.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What the app last wrote to the characteristic of this type, waiting (main looper running, at
	 * most about 2 s) until it matches expected, a regular expression (a command text matches
	 * itself); writes run on threads of their own.
	 */
	public static String written(BluetoothGatt gatt, BLEServiceType type, String expected) throws InterruptedException {
		BluetoothGattCharacteristic c = gatt.getService(uuid(BLEServiceType.MAIN)).getCharacteristic(uuid(type));
		// 100 rounds of 10 ms of looper clock and a 20 ms sleep; String.valueOf turns a null value
		// into the text null, so matching never throws before the first write.
		for (int i = 0; i < 100 && !String.valueOf(c.getStringValue(0)).matches(expected); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(20);
		}
		// Returns the last value even when it never matched, so the caller's assertion shows what
		// was written.
		return c.getStringValue(0);
	}

	/** Keeps the text of each write the app makes to this light from now on; the light still answers the app. */
	public static List<String> record(BluetoothGatt gatt) {
		// A thread-safe list, because the write callbacks may arrive off the test thread.
		final List<String> writes = new CopyOnWriteArrayList<String>();
		// The app's callback, kept so that the wrapper can pass events on.
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		// Only writes and notifications reach the app through the wrapper; after this call other
		// callbacks, such as a connection change, are not passed on.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The text is recorded before the app sees the write, so a test that reads writes
				// after the app reacts will find it.
				writes.add(c.getStringValue(0));
				app.onCharacteristicWrite(g, c, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}
		});
		return writes;
	}

	/** Whether one of the writes matches the regular expression. */
	public static boolean sent(List<String> writes, String expected) {
		// Whole-text match: a pattern such as 255,0,0,.* matches 255,0,0,100 with any brightness
		// and padding.
		return writes.stream().anyMatch(w -> w.matches(expected));
	}

	/** Starts ScreenHome as the launcher does; the main looper then runs. */
	public static ScreenHome home() {
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		// idle(0) runs what is already due, such as tasks posted during setup, without moving the
		// clock.
		idle(0);
		return home;
	}

	/** Runs the main looper for ms of its clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Checks the light list's row at position as a user does and answers the connection. */
	public static BluetoothGatt check(ScreenHome home, int position, String address) {
		ListView list = home.findViewById(R.id.light_list);
		// A fresh row from the list's adapter; performClick reaches the row's listener without the
		// row being laid out in the list.
		View row = list.getAdapter().getView(position, null, list);
		((ViewGroup) row.findViewById(R.id.light_check)).getChildAt(0).performClick();
		idle(0);
		// Looks the device up again by address and answers its latest connectGatt.
		return connect(adapter().getRemoteDevice(address));
	}

	/** Checks the row's light, answers its connection and lets the state queries run. */
	public static BluetoothGatt checkAndQuery(ScreenHome home, int position, String address) {
		BluetoothGatt gatt = check(home, position, address);
		// 2.5 s of looper clock lets the tasks the app delayed after connecting run.
		idle(2500);
		return gatt;
	}

	private static UUID uuid(BLEServiceType type) {
		// Throws for UNKNOWN, whose UUID is null.
		return UUID.fromString(type.getUuid());
	}
}
