/*
 * Keeps three handler lists and fans events out to them on the main thread. Subclasses do the
 * scanning and call onDeviceFounded, already on the main thread, while the connection methods and
 * onNotify may be called from any thread because they post their work through mainHandler. Each
 * connection event reaches every handler twice: first through the method of its state, then
 * through onConnectionStateChanged.
 */
package com.drasanex.common.services.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.drasanex.common.events.IConnectionEventHandler;
import com.drasanex.common.events.INotificationEventHandler;
import com.drasanex.common.events.IScanEventHandler;
import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds lights and passes scan, connection and notification events to the handlers registered for
 * them. Handlers are called on the main thread, whichever thread the event came from.
 */
public abstract class AbsNetworkService {

	/**
	 * Bound to the main looper, so post() always runs its task there, after the caller returns.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lists let a handler add or remove handlers while being called, since a loop
	 * goes on over the list as it was when the loop began. addIfAbsent keeps each handler once, so
	 * adding it twice still gives one call per event.
	 */
	private final CopyOnWriteArrayList<INotificationEventHandler> notificationEventHandlers = new CopyOnWriteArrayList<INotificationEventHandler>();
	private final CopyOnWriteArrayList<IScanEventHandler> scanEventHandlers = new CopyOnWriteArrayList<IScanEventHandler>();
	private final CopyOnWriteArrayList<IConnectionEventHandler> connectionEventHandlers = new CopyOnWriteArrayList<IConnectionEventHandler>();

	public abstract BluetoothDevice getRemoteDevice(String address);

	public abstract void startScan();

	public abstract void stopScan();

	public void addNotificationEventHandler(INotificationEventHandler handler) {
		notificationEventHandlers.addIfAbsent(handler);
	}

	public void removeNotificationEventHandler(INotificationEventHandler handler) {
		notificationEventHandlers.remove(handler);
	}

	public void addScanEventHandler(IScanEventHandler handler) {
		scanEventHandlers.addIfAbsent(handler);
	}

	public void removeScanEventHandler(IScanEventHandler handler) {
		scanEventHandlers.remove(handler);
	}

	public void addConnectionEventHandler(IConnectionEventHandler handler) {
		connectionEventHandlers.addIfAbsent(handler);
	}

	public void removeConnectionEventHandler(IConnectionEventHandler handler) {
		connectionEventHandlers.remove(handler);
	}

	/**
	 * The four state methods only pick the ConnState; all delivery happens in onConnectionEvent.
	 */
	public void onConnecting(DrasanexDevice device) {
		onConnectionEvent(ConnState.CONNECTING, device);
	}

	public void onConnected(DrasanexDevice device) {
		onConnectionEvent(ConnState.CONNECTED, device);
	}

	public void onDisconnected(DrasanexDevice device) {
		onConnectionEvent(ConnState.DISCONNECTED, device);
	}

	public void onOffline(DrasanexDevice device) {
		onConnectionEvent(ConnState.OFFLINE, device);
	}

	public void onNotify(final BLEResponse response) {
		// The response is captured, so handlers see it later, after onNotify has returned.
		post(new Runnable() {
			public void run() {
				for (INotificationEventHandler handler : notificationEventHandlers) {
					handler.onNotify(response);
				}
			}
		});
	}

	/**
	 * Must be called on the main thread.
	 */
	protected void onDeviceFounded(DrasanexDevice device) {
		// Not posted: handlers run synchronously on the caller's thread.
		for (IScanEventHandler handler : scanEventHandlers) {
			handler.onDeviceFounded(device);
		}
	}

	protected void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Calls the handler method of the state the device has reached, then onConnectionStateChanged.
	 */
	private void onConnectionEvent(final ConnState state, final DrasanexDevice device) {
		post(new Runnable() {
			public void run() {
				for (IConnectionEventHandler handler : connectionEventHandlers) {
					// OFFLINE is the only state that reaches default.
					switch (state) {
					case CONNECTING:
						handler.onConnecting(device);
						break;
					case CONNECTED:
						handler.onConnected(device);
						break;
					case DISCONNECTED:
						handler.onDisconnected(device);
						break;
					default:
						handler.onOffline(device);
						break;
					}
					// Called for each handler right after its own state method, so one handler
					// sees both calls before the next handler sees any.
					handler.onConnectionStateChanged(device);
				}
			}
		});
	}
}
