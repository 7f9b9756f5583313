/*
 * Maps the light's GATT UUID strings to names: code looks up characteristics through getUuid(),
 * and getServiceType() names the UUIDs it receives.
 */
package com.drasanex.common.models.enums;

/**
 * The light's GATT service (MAIN) and its characteristics, by UUID.
 */
public enum BLEServiceType {
	MAIN("0000fff0-0000-1000-8000-00805f9b34fb"),
	CONTROL("0000fff1-0000-1000-8000-00805f9b34fb"),
	DELAY("0000fff2-0000-1000-8000-00805f9b34fb"),
	DELAY_QUERY("0000fff3-0000-1000-8000-00805f9b34fb"),
	DELAY_NOTIFICATION("0000fff4-0000-1000-8000-00805f9b34fb"),
	STATE_QUERY("0000fff5-0000-1000-8000-00805f9b34fb"),
	STATE_NOTIFICATION("0000fff6-0000-1000-8000-00805f9b34fb"),
	COLORFLOW("0000fff7-0000-1000-8000-00805f9b34fb"),
	COLORFLOW_QUERY("0000fffa-0000-1000-8000-00805f9b34fb"),
	COLORFLOW_NOTIFICATION("0000fffb-0000-1000-8000-00805f9b34fb"),
	EFFECT("0000fffc-0000-1000-8000-00805f9b34fb"),
	/**
	 * Any other UUID, such as a descriptor's; it has no UUID of its own.
	 */
	UNKNOWN(null);

	/**
	 * Null only for UNKNOWN.
	 */
	private final String uuid;

	private BLEServiceType(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * The type with this UUID (any case), or UNKNOWN.
	 */
	public static BLEServiceType getServiceType(String uuid) {
		// A linear scan of all twelve constants, in declaration order.
		for (BLEServiceType type : values()) {
			// Case-insensitive; UNKNOWN's null UUID never matches, since equalsIgnoreCase(null) is
			// false.
			if (uuid.equalsIgnoreCase(type.uuid)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
