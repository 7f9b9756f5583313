/*
 * Both commands go through write(), which checks every stored light at call time; nothing is
 * queued for lights that connect later.
 */
package com.drasanex.common.utils;

import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.services.impl.ServiceManager;

/**
 * Beacon commands: a two-letter name followed by the arguments as hex digits, written on the effect
 * characteristic to every selected light that is connected.
 */
public class CMDUtils {

	/**
	 * "BE01" turns beacon mode on, "BE00" off.
	 */
	public static void parseBlueEnableBeacon(boolean enable) {
		write("BE" + (enable ? "01" : "00"));
	}

	/**
	 * "BC" + the beacon address bytes + source type + event + action count + the actions, e.g.
	 * "BC" "aabbccddeeff00000000" "B0" "01" "01" "01" for a click that turns the light on.
	 */
	public static void parseBlueConfigBeacon(String[] mac, String srcType, String event, int n, Object[] actions) {
		StringBuilder sb = new StringBuilder("BC");
		// Address parts are joined with no separator, in the order given.
		for (String part : mac) {
			sb.append(part);
		}
		// %02X gives two upper-case hex digits, so 1 is 01 and 12 is 0C; 256 or more gives three
		// or more digits.
		sb.append(srcType).append(event).append(String.format("%02X", n));
		for (Object action : actions) {
			// Each action is appended unchanged, by its toString().
			sb.append(action);
		}
		write(sb.toString());
	}

	private static void write(String value) {
		BLECommand cmd = new BLECommand(BLEServiceType.EFFECT, value);
		for (DrasanexDevice device : ServiceManager.getContentService().getLightList()) {
			// A light that is not selected or not CONNECTED is skipped, so with no such light the
			// command is silently dropped.
			if (device.getDeviceModel().isSelected() && device.getConnState() == ConnState.CONNECTED) {
				device.write(cmd);
			}
		}
	}
}
