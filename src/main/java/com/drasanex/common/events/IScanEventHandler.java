/*
 * One callback per light found while scanning.
 */
package com.drasanex.common.events;

import com.drasanex.common.models.DrasanexDevice;

/**
 * Hears of each light a scan finds.
 */
public interface IScanEventHandler {

	void onDeviceFounded(DrasanexDevice device);
}
