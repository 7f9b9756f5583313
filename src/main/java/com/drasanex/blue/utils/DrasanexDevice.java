/*
 * Holds one light's address and the GATT characteristics that BLEService sets and later uses to
 * write or subscribe. It also runs a repeating RSSI read. startReadRemoteRssi keeps the handler
 * and a self-reposting runnable, and stopReadRemoteRssi removes that same runnable from that same
 * handler. The reads run on the handler's thread, and the RSSI values come back through the gatt
 * callback, not through this class.
 */
package com.drasanex.blue.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

/**
 * One connected light as BLEService sees it: its address and the characteristics of its service
 * 0000fff0 that BLEService writes and listens to.
 */
public class DrasanexDevice {

	/**
	 * Time between two RSSI reads, in ms.
	 */
	private static final long RSSI_PERIOD = 1000;

	/**
	 * Each field below stays null until its setter is called; nothing here checks that a
	 * characteristic is present before it is handed out.
	 */
	private String address;
	private BluetoothGattCharacteristic color_brightness;
	private BluetoothGattCharacteristic delay;
	private BluetoothGattCharacteristic delay_query;
	private BluetoothGattCharacteristic delay_query_notify;
	private BluetoothGattCharacteristic state;
	private BluetoothGattCharacteristic state_notify;
	private BluetoothGattCharacteristic colorflow;
	private BluetoothGattCharacteristic colorflow_query;
	private BluetoothGattCharacteristic colorflow_query_notify;
	private BluetoothGattCharacteristic name;
	private BluetoothGattCharacteristic name_notify;
	private BluetoothGattCharacteristic pwd;
	private BluetoothGattCharacteristic info;
	private BluetoothGattCharacteristic shadow;

	/**
	 * Kept so that stopReadRemoteRssi can remove the callback from the same handler it was posted
	 * on.
	 */
	private Handler rssiHandler;
	/**
	 * Kept so that stopReadRemoteRssi removes exactly this runnable.
	 */
	private Runnable readRssi;

	/**
	 * Reads the RSSI of gatt now and then every RSSI_PERIOD ms, posting the reads on handler,
	 * until stopReadRemoteRssi. Each reading arrives in the gatt callback's onReadRemoteRssi.
	 */
	public void startReadRemoteRssi(final BluetoothGatt gatt, Handler handler) {
		rssiHandler = handler;
		readRssi = new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself whether or not this read could be started, so the
				// loop goes on until it is stopped.
				gatt.readRemoteRssi();
				// Reads happen at about 0, 1000, 2000 ms and so on, each plus the time the
				// previous run took.
				rssiHandler.postDelayed(this, RSSI_PERIOD);
			}
		};
		// post runs the first read at once; only later reads wait RSSI_PERIOD.
		rssiHandler.post(readRssi);
	}

	public void stopReadRemoteRssi() {
		// Before any start there is no handler, so stopping is then a no-op.
		if (rssiHandler != null) {
			rssiHandler.removeCallbacks(readRssi);
		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public BluetoothGattCharacteristic getColor_brightness() {
		return color_brightness;
	}

	public void setColor_brightness(BluetoothGattCharacteristic c) {
		this.color_brightness = c;
	}

	public BluetoothGattCharacteristic getDelay() {
		return delay;
	}

	public void setDelay(BluetoothGattCharacteristic c) {
		this.delay = c;
	}

	public BluetoothGattCharacteristic getDelay_query() {
		return delay_query;
	}

	public void setDelay_query(BluetoothGattCharacteristic c) {
		this.delay_query = c;
	}

	public BluetoothGattCharacteristic getDelay_query_notify() {
		return delay_query_notify;
	}

	public void setDelay_query_notify(BluetoothGattCharacteristic c) {
		this.delay_query_notify = c;
	}

	public BluetoothGattCharacteristic getState() {
		return state;
	}

	public void setState(BluetoothGattCharacteristic c) {
		this.state = c;
	}

	public BluetoothGattCharacteristic getState_notify() {
		return state_notify;
	}

	public void setState_notify(BluetoothGattCharacteristic c) {
		this.state_notify = c;
	}

	public BluetoothGattCharacteristic getColorflow() {
		return colorflow;
	}

	public void setColorflow(BluetoothGattCharacteristic c) {
		this.colorflow = c;
	}

	public BluetoothGattCharacteristic getColorflow_query() {
		return colorflow_query;
	}

	public void setColorflow_query(BluetoothGattCharacteristic c) {
		this.colorflow_query = c;
	}

	public BluetoothGattCharacteristic getColorflow_query_notify() {
		return colorflow_query_notify;
	}

	public void setColorflow_query_notify(BluetoothGattCharacteristic c) {
		this.colorflow_query_notify = c;
	}

	public BluetoothGattCharacteristic getName() {
		return name;
	}

	public void setName(BluetoothGattCharacteristic c) {
		this.name = c;
	}

	public BluetoothGattCharacteristic getName_notify() {
		return name_notify;
	}

	public void setName_notify(BluetoothGattCharacteristic c) {
		this.name_notify = c;
	}

	public void setPwd(BluetoothGattCharacteristic c) {
		this.pwd = c;
	}

	public BluetoothGattCharacteristic getInfo() {
		return info;
	}

	public void setInfo(BluetoothGattCharacteristic c) {
		this.info = c;
	}

	public BluetoothGattCharacteristic getShadow() {
		return shadow;
	}

	public void setShadow(BluetoothGattCharacteristic c) {
		this.shadow = c;
	}
}
