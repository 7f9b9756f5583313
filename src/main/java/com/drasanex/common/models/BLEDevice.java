/*
 * Manages one device's Bluetooth LE GATT link and reports its state to the network service.
 * connect() opens GATT and passes a callback that moves the connection state through CONNECTING,
 * CONNECTED and DISCONNECTED. Once services are discovered, it saves the handle and the MAIN
 * service. write() and enableNotification() depend on both, so callers must connect and wait for
 * discovery before sending commands or enabling notifications. Incoming characteristic
 * notifications are turned into BLEResponse objects and forwarded through notify().
 */
package com.drasanex.common.models;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.drasanex.common.CommonLogger;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.services.impl.ServiceManager;
import com.drasanex.common.utils.ByteArrayUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class BLEDevice extends DrasanexDevice {

	private static final String TAG = BLEDevice.class.getSimpleName();
	/**
	 * Client Characteristic Configuration descriptor from the Bluetooth standard; writing the
	 * enable value to it asks the peripheral to send notifications.
	 */
	private static final String UUID_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	private Context mContext;
	/**
	 * Keyed by the characteristic UUID string; filled during service discovery and emptied by
	 * disconnect().
	 */
	private Map<String, BluetoothGattCharacteristic> characters = new HashMap<String, BluetoothGattCharacteristic>();
	private BluetoothGattService mBluetoothGattService;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Held while a write sets and writes its value; fair, so waiting writes go in the order they came.
	 */
	private final ReentrantLock writeLock = new ReentrantLock(true);

	@Override
	public void connect() {
		CommonLogger.d(TAG, "Connect Gatt to " + getBluetoothDevice().getAddress() + "......");
		setConnState(ConnState.CONNECTING);
		ServiceManager.getNetworkService().onConnecting(this);
		// autoConnect false makes this a direct connection attempt; every result arrives on the
		// callback below, not on the calling thread.
		getBluetoothDevice().connectGatt(mContext, false, new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				CommonLogger.d(TAG, "Gatt Status is " + status + ", Conn State is " + newState);
				// A CONNECTED state with a non-success status still counts as a failure and takes
				// the close branch.
				if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
					CommonLogger.d(TAG, "Gatt Connect Success, Start to discoverServices");
					setConnState(ConnState.CONNECTED);
					ServiceManager.getNetworkService().onConnected(BLEDevice.this);
					// Discovery is asynchronous; its outcome arrives in onServicesDiscovered, and
					// commands are not accepted until that handler stores the service.
					gatt.discoverServices();
				} else {
					// Closing here releases this attempt's handle, whether discovery ran or not;
					// clearing the field makes later writes fail fast.
					gatt.close();
					mBluetoothGatt = null;
					CommonLogger.d(TAG, "Gatt Connect Failed.. Close it..");
					setConnState(ConnState.DISCONNECTED);
					ServiceManager.getNetworkService().onDisconnected(BLEDevice.this);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				if (status != BluetoothGatt.GATT_SUCCESS) {
					gatt.close();
					setConnState(ConnState.DISCONNECTED);
					ServiceManager.getNetworkService().onDisconnected(BLEDevice.this);
				} else {
					// The handle becomes visible to write() and enableNotification() here, not
					// when the link comes up.
					mBluetoothGatt = gatt;
					final BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(BLEServiceType.MAIN.getUuid()));
					if (bluetoothGattService != null) {
						// 获取characters
						for (BluetoothGattCharacteristic bc : bluetoothGattService.getCharacteristics()) {
							CommonLogger.d(TAG, "Get UUid <==========> " + bc.getUuid().toString());
							characters.put(bc.getUuid().toString(), bc);
						}
						// Set last, after the characteristic map is filled; enableNotification()
						// and the characteristic lookup in write() return early while this is
						// null.
						mBluetoothGattService = bluetoothGattService;
					} else {
						gatt.close();
						setConnState(ConnState.DISCONNECTED);
						ServiceManager.getNetworkService().onDisconnected(BLEDevice.this);
					}
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				super.onCharacteristicChanged(gatt, characteristic);
				// The UUID selects the service type and the raw bytes become the command string;
				// both travel in one BLEResponse to the network service.
				BLEServiceType bleServiceType = BLEServiceType.getServiceType(characteristic.getUuid().toString());
				String macAddress = gatt.getDevice().getAddress();
				String value = ByteArrayUtils.toStringValue(characteristic.getValue());
				CommonLogger.d(TAG, "Notification Service is " + bleServiceType.toString());
				CommonLogger.d(TAG, "Notification Source Address is " + macAddress);
				CommonLogger.d(TAG, "Notification CMD Value is " + value);
				BLEDevice.this.notify(new BLEResponse(bleServiceType, macAddress, value));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// A failed write is handled as a lost link: the handle is closed and cleared and
				// listeners hear DISCONNECTED.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					gatt.close();
					mBluetoothGatt = null;
					setConnState(ConnState.DISCONNECTED);
					ServiceManager.getNetworkService().onDisconnected(BLEDevice.this);
				} else {
					super.onCharacteristicWrite(gatt, characteristic, status);
					CommonLogger.d(TAG, "Write " + BLEServiceType.getServiceType(characteristic.getUuid().toString()).toString() + " Status = " + status);
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				// Only logs the result; nothing waits for the descriptor write before the next
				// GATT call.
				super.onDescriptorWrite(gatt, descriptor, status);
				CommonLogger.d(TAG, "Descripter " + BLEServiceType.getServiceType(descriptor.getUuid().toString()).toString() + "  Write Status " + status);
			}

		});
	}

	@Override
	public void disconnect() {
		CommonLogger.d(TAG, "Disconnect Method is Triggered...");
		// The disconnect result arrives later in onConnectionStateChange, whose non-connected
		// branch closes and clears the handle.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
		characters.clear();
	}

	/**
	 * Reads from the cached service, not from the characters map, and returns null before
	 * discovery has finished.
	 */
	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(String uuid) {
		if (mBluetoothGattService != null) {
			return mBluetoothGattService.getCharacteristic(UUID.fromString(uuid));
		}
		return null;
	}

	@Override
	public void write(final BLECommand command) {
		// Writes run off the caller's thread; the 500 ms sleep holds only this worker thread, not
		// other write calls. The handle is read once, as a disconnect may clear the field meanwhile,
		// and each value is set and written under writeLock, so two writes don't interleave.
		new Thread(new Runnable() {
			public void run() {
				BluetoothGatt gatt = mBluetoothGatt;
				if (gatt == null) {
					CommonLogger.d(TAG, "mBluetoothGatt is Null, Command Write Failed ...");
				} else {
					// The command type's UUID picks the characteristic; if the service lacks it,
					// the command is logged and dropped.
					BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(command.getType().getUuid());
					if (characteristic == null) {
						CommonLogger.d(TAG, "BluetoothGattCharacteristic is Null, Command Write Failed ...");
					} else {
						writeLock.lock();
						try {
							characteristic.setValue(command.getValue());
							gatt.writeCharacteristic(characteristic);
						} finally {
							writeLock.unlock();
						}
						CommonLogger.d(TAG, "Write Gatt Characteristic Successfully ...");
						CommonLogger.d(TAG, "Service Type is " + command.getType().toString() + ", CMD Value is [" + command.getValue()
								+ "]");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void notify(BLEResponse response) {
		ServiceManager.getNetworkService().onNotify(response);
	}

	@Override
	public void enableNotification(BLEServiceType bleServiceType) {
		// Both are needed: the handle enables local delivery and the service supplies the
		// characteristic.
		if (mBluetoothGatt == null || mBluetoothGattService == null) {
			CommonLogger.d(TAG, "Enable Notification Failed, Gatt/Gatt Service is Null");
		} else {
			BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(bleServiceType.getUuid()));
			// Makes the stack deliver this characteristic's changes to onCharacteristicChanged;
			// the descriptor write below also asks the peripheral to send them.
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CONFIG));
			if (descriptor == null) {
				CommonLogger.d(TAG, "Enable Notification Failed, Descripter is Null");
			} else {
				// The result is reported to onDescriptorWrite, which only logs it.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
				CommonLogger.d(TAG, BLEServiceType.getServiceType(characteristic.getUuid().toString()).toString() + " Enable Notification");
			}
		}
	}

}
