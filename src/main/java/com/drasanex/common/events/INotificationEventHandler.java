/*
 * One callback per notification received from a light.
 */
package com.drasanex.common.events;

import com.drasanex.common.models.BLEResponse;

/**
 * Hears of every notification a connected light sends.
 */
public interface INotificationEventHandler {

	void onNotify(BLEResponse response);
}
