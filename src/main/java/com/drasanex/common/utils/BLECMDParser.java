/*
 * Parses light replies and stored scene texts back into attribute objects, all through values(),
 * which strips a known prefix and splits on commas. The colour readers pick four numbers by
 * offset, and the sunshine and delay readers take the first two.
 */
package com.drasanex.common.utils;

import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.models.ColorAttrs;
import com.drasanex.common.models.DelayAttrs;
import com.drasanex.common.models.SunshineAttrs;
import com.drasanex.common.models.enums.ShineMode;

/**
 * Reads back the texts BLECMDGenerator writes, from a light's notification or a scene value.
 */
public class BLECMDParser {

	private static final String SUNSHINE_PREFIX = "CLTMP";
	private static final String DELAY_REPLY_PREFIX = "RTB";

	/**
	 * A state in the "CLTMP ..." form is SUNSHINE, any other is RGB.
	 */
	public static ShineMode getShineMode(BLEResponse response) {
		// Anything that does not start with CLTMP, including an empty value, counts as RGB.
		return response.getValue().startsWith(SUNSHINE_PREFIX) ? ShineMode.SUNSHINE : ShineMode.RGB;
	}

	/**
	 * Reads a state "R,G,B,brightness".
	 */
	public static ColorAttrs getColorAttrs(BLEResponse response) {
		return colorAttrs(values(response.getValue(), ""), 0);
	}

	/**
	 * Reads a scene's "R,G,B,brightness", or the colour of its flow step
	 * "index,R,G,B,brightness,time".
	 */
	public static ColorAttrs getColorAttrs(String cmd) {
		int[] v = values(cmd, "");
		// Six numbers mark a flow step, so its colour starts after the index: 1,255,128,0,50,100
		// gives 255,128,0,50.
		return colorAttrs(v, v.length == 6 ? 1 : 0);
	}

	public static SunshineAttrs getSunshineAttrs(BLEResponse response) {
		return getSunshineAttrs(response.getValue());
	}

	/**
	 * Reads "CLTMP temperature,brightness".
	 */
	public static SunshineAttrs getSunshineAttrs(String cmd) {
		int[] v = values(cmd, SUNSHINE_PREFIX);
		return new SunshineAttrs(v[0], v[1]);
	}

	/**
	 * Reads the delay reply "RTB minutes,status".
	 */
	public static DelayAttrs getDelayAttrs(BLEResponse response) {
		int[] v = values(response.getValue(), DELAY_REPLY_PREFIX);
		return new DelayAttrs(v[0], v[1]);
	}

	private static ColorAttrs colorAttrs(int[] v, int i) {
		return new ColorAttrs(v[i], v[i + 1], v[i + 2], v[i + 3]);
	}

	/**
	 * The numbers of a command after its prefix; split drops the empty fields of the padding
	 * commas at the end.
	 */
	private static int[] values(String cmd, String prefix) {
		// For example, CLTMP 3971,98,,,,, with prefix CLTMP leaves a leading space before 3971,98
		// and splits into two fields; trim removes that space.
		String[] fields = cmd.substring(prefix.length()).split(",");
		int[] v = new int[fields.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = Integer.parseInt(fields[i].trim());
		}
		return v;
	}
}
