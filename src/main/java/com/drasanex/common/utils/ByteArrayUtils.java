/*
 * Converts raw characteristic bytes to text, one byte per character.
 */
package com.drasanex.common.utils;

/**
 * Byte conversions for values read from a light.
 */
public class ByteArrayUtils {

	/**
	 * One character per byte (0-255), leaving out zero bytes, which pad the light's texts.
	 */
	public static String toStringValue(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b != 0) {
				// The & 0xFF maps negative bytes to 128-255, so -56 becomes 200.
				sb.append((char) (b & 0xFF));
			}
		}
		return sb.toString();
	}
}
