/*
 * Callbacks for each step of a light's connection.
 */
package com.drasanex.common.events;

import com.drasanex.common.models.DrasanexDevice;

/**
 * Hears of the connection state of the lights.
 */
public interface IConnectionEventHandler {

	void onConnecting(DrasanexDevice device);

	void onConnected(DrasanexDevice device);

	void onDisconnected(DrasanexDevice device);

	void onOffline(DrasanexDevice device);

	void onConnectionStateChanged(DrasanexDevice device);
}
