package com.drasanex.common.services.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.drasanex.common.events.IConnectionEventHandler;
import com.drasanex.common.models.BLEDevice;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.models.enums.ProductType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

	@After
	public void tearDown() {
		ServiceManager.reset();
	}

	@Test
	public void aScannedLightIsFoundOnceWithItsNameAddressAndType() {
		List<DrasanexDevice> found = new ArrayList<>();
		AbsNetworkService network = ServiceManager.getNetworkService();
		network.addScanEventHandler(found::add);
		network.startScan();

		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice light = device("00:11:22:33:44:55", "Drasanex Blue II");
		scan.onLeScan(light, -50, new byte[0]);
		scan.onLeScan(light, -48, new byte[0]);
		scan.onLeScan(device("66:77:88:99:AA:BB", "Phone"), -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, found.size());
		DeviceModel model = found.get(0).getDeviceModel();
		assertEquals("Drasanex Blue II", model.getName());
		assertEquals("00:11:22:33:44:55", model.getAddress());
		assertEquals(ProductType.BLUEII.ordinal(), model.getProductType());
		assertEquals(light, found.get(0).getBluetoothDevice());
	}

	@Test
	public void aRefreshTickMarksUnseenLightsOfflineAndSeenOnesDisconnected() {
		DrasanexDevice seen = storeLight("00:11:22:33:44:55");
		seen.setConnState(ConnState.OFFLINE);
		DrasanexDevice unseen = storeLight("66:77:88:99:AA:BB");
		List<String> events = new ArrayList<>();
		ServiceManager.getNetworkService().addConnectionEventHandler(new IConnectionEventHandler() {
			public void onConnecting(DrasanexDevice device) {
				events.add("connecting " + device.getDeviceModel().getAddress());
			}

			public void onConnected(DrasanexDevice device) {
				events.add("connected " + device.getDeviceModel().getAddress());
			}

			public void onDisconnected(DrasanexDevice device) {
				events.add("disconnected " + device.getDeviceModel().getAddress());
			}

			public void onOffline(DrasanexDevice device) {
				events.add("offline " + device.getDeviceModel().getAddress());
			}

			public void onConnectionStateChanged(DrasanexDevice device) {
				events.add("changed " + device.getDeviceModel().getAddress());
			}
		});

		ServiceManager.startRefreshConnStateTimerTask(10000L);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("00:11:22:33:44:55", "Drasanex Blue"), -50, new byte[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertEquals(ConnState.DISCONNECTED, seen.getConnState());
		assertEquals(ConnState.OFFLINE, unseen.getConnState());
		assertEquals(List.of("disconnected 00:11:22:33:44:55", "changed 00:11:22:33:44:55", "offline 66:77:88:99:AA:BB",
				"changed 66:77:88:99:AA:BB"), events);
		assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private DrasanexDevice storeLight(String address) {
		DeviceModel model = new DeviceModel();
		model.setAddress(address);
		DrasanexDevice light = new BLEDevice();
		light.setDeviceModel(model);
		ServiceManager.getContentService().addLight(light);
		return light;
	}
}
