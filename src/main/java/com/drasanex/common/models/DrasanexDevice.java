package com.drasanex.common.models;

import android.bluetooth.BluetoothDevice;

import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ConnState;

/**
 * A light: its Bluetooth device, its stored model and its connection state, which starts as
 * DISCONNECTED. Two devices are equal when their addresses are.
 */
public abstract class DrasanexDevice {

	private BluetoothDevice bluetoothDevice;
	private DeviceModel deviceModel;
	private ConnState connState = ConnState.DISCONNECTED;

	public abstract void connect();

	public abstract void disconnect();

	public abstract void write(BLECommand command);

	public abstract void notify(BLEResponse response);

	public abstract void enableNotification(BLEServiceType type);

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public ConnState getConnState() {
		return connState;
	}

	public void setConnState(ConnState connState) {
		this.connState = connState;
	}

	/**
	 * The stored model's address, else the Bluetooth device's, else null.
	 */
	private String getAddress() {
		if (deviceModel != null && deviceModel.getAddress() != null) {
			return deviceModel.getAddress();
		}
		return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DrasanexDevice)) {
			return false;
		}
		String address = getAddress();
		return address != null && address.equals(((DrasanexDevice) o).getAddress());
	}

	@Override
	public int hashCode() {
		String address = getAddress();
		return address != null ? address.hashCode() : 0;
	}
}
