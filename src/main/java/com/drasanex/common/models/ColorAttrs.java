/*
 * Immutable colour and brightness values, stored without range checks.
 */
package com.drasanex.common.models;

/**
 * A colour (0-255 each) and a brightness.
 */
public class ColorAttrs {

	/**
	 * Each channel is expected in 0 to 255, but the constructor does not enforce it.
	 */
	private final int red;
	private final int green;
	private final int blue;
	private final int brightness;

	public ColorAttrs(int red, int green, int blue, int brightness) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.brightness = brightness;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getBrightness() {
		return brightness;
	}
}
