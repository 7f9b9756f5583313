/*
 * Immutable pair of a characteristic type and the text to write to it.
 */
package com.drasanex.common.models;

import com.drasanex.common.models.enums.BLEServiceType;

/**
 * A command text to write to one characteristic of a light.
 */
public class BLECommand {

	private final BLEServiceType type;
	private final String value;

	public BLECommand(BLEServiceType type, String value) {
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
