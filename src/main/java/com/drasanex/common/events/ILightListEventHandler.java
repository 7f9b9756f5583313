/*
 * Callbacks for each light added to or removed from the list.
 */
package com.drasanex.common.events;

import com.drasanex.common.models.DrasanexDevice;

/**
 * Hears of lights added to or removed from the stored light list.
 */
public interface ILightListEventHandler {

	void onLightAdded(DrasanexDevice device);

	void onLightRemoved(DrasanexDevice device);
}
