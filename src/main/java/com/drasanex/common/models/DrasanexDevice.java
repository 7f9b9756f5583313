/*
 * Base class for a light: subclasses connect, disconnect, write commands and pass notifications
 * on, while this class keeps the device, model and connection state they share. Identity comes
 * only from the model's address.
 */
package com.drasanex.common.models;

import android.bluetooth.BluetoothDevice;

import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ConnState;

/**
 * A light: its Bluetooth device, its stored model and its connection state, which starts as
 * DISCONNECTED. Two devices are equal when their models' addresses are; every light is built with
 * its model.
 */
public abstract class DrasanexDevice {

	private BluetoothDevice bluetoothDevice;
	private DeviceModel deviceModel;
	/**
	 * New lights start as DISCONNECTED until a subclass moves them on.
	 */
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

	@Override
	public boolean equals(Object o) {
		// deviceModel and its address must be set before equals or hashCode is called, or a
		// NullPointerException is thrown. Equality ignores the connection state and the Bluetooth
		// device.
		return o instanceof DrasanexDevice && deviceModel.getAddress().equals(((DrasanexDevice) o).deviceModel.getAddress());
	}

	@Override
	public int hashCode() {
		// Uses the same address as equals, so equal devices share a hash bucket in sets and maps.
		return deviceModel.getAddress().hashCode();
	}
}
