/*
 * Immutable pair of the characteristic type a notification came on and its text.
 */
package com.drasanex.common.models;

import com.drasanex.common.models.enums.BLEServiceType;

/**
 * A notification text received from a light, with the characteristic it came on. The light's
 * address, which BLEDevice passes, is not kept: no handler reads it.
 */
public class BLEResponse {

	private final BLEServiceType type;
	private final String value;

	public BLEResponse(BLEServiceType type, String address, String value) {
		this.type = type;
		this.value = value;
	}

	public BLEServiceType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
