/*
 * Scans through the Bluetooth adapter and turns each advertising light into a device for the scan
 * handlers. The scan callback hops to the main thread, where onLightSeen filters by advertised
 * name, drops addresses already reported since startScan, records the address in the content
 * service's online buffer and builds the device model. ServiceManager reads that buffer after each
 * scan to mark lights as seen or offline.
 */
package com.drasanex.common.services.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.drasanex.common.models.BLEDevice;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ProductType;

import java.util.HashSet;
import java.util.Set;

/**
 * The network service over Bluetooth LE. A scan reports each light once, tells the lights apart
 * from other devices by their advertised name and notes their addresses in the content service's
 * online buffer.
 */
public class NetworkService extends AbsNetworkService {

	private final BluetoothAdapter adapter;
	/**
	 * Addresses reported since the scan started; touched on the main thread only.
	 */
	private final Set<String> foundAddresses = new HashSet<String>();

	/**
	 * One callback object, so stopLeScan stops the scan that startLeScan began with it.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Posted, so foundAddresses and the online buffer are only touched on the main thread.
			post(new Runnable() {
				public void run() {
					onLightSeen(device);
				}
			});
		}
	};

	NetworkService(Context context) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public BluetoothDevice getRemoteDevice(String address) {
		return adapter.getRemoteDevice(address);
	}

	@Override
	public void startScan() {
		// Cleared so every new scan reports each light again.
		foundAddresses.clear();
		adapter.startLeScan(scanCallback);
	}

	@Override
	public void stopScan() {
		adapter.stopLeScan(scanCallback);
	}

	private void onLightSeen(BluetoothDevice bluetoothDevice) {
		String name = bluetoothDevice.getName();
		ProductType type = getProductType(name);
		String address = bluetoothDevice.getAddress();
		// A non-light returns before reaching the set; for a light, add returns false when the
		// address was already reported, which ends a duplicate here.
		if (type == null || !foundAddresses.add(address)) {
			return;
		}
		StringBuffer online = ServiceManager.getContentService().getOnLineDeviceAddress();
		// Each address is added at most once and ends with a semicolon, so two lights give A;B;.
		if (online.indexOf(address) < 0) {
			online.append(address).append(';');
		}
		DeviceModel model = new DeviceModel();
		model.setName(name);
		model.setAddress(address);
		model.setProductType(type.ordinal());
		DrasanexDevice device = new BLEDevice();
		device.setBluetoothDevice(bluetoothDevice);
		device.setDeviceModel(model);
		onDeviceFounded(device);
	}

	/**
	 * The kind of light by the name it advertises, or null for a device that is not a light.
	 */
	private static ProductType getProductType(String name) {
		// Whole-name matches, so a null name, or a known name with extra text, gives null.
		if ("Drasanex Blue II".equalsIgnoreCase(name)) {
			return ProductType.BLUEII;
		} else if ("Drasanex Blue".equalsIgnoreCase(name)) {
			return ProductType.BLUE;
		} else if ("LightStrips".equalsIgnoreCase(name)) {
			return ProductType.BLUESTRIPS;
		}
		return null;
	}
}
