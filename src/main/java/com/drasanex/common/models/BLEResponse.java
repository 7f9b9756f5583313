package com.drasanex.common.models;

import com.drasanex.common.models.enums.BLEServiceType;

/**
 * A notification text received from a light, with the characteristic it came on and the light's
 * address.
 */
public class BLEResponse {

	private final BLEServiceType type;
	private final String address;
	private final String value;

	public BLEResponse(BLEServiceType type, String address, String value) {
		this.type = type;
		this.address = address;
		this.value = value;
	}

	public BLEServiceType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
