package com.drasanex.common.models;

/**
 * One step of a colour flow: its index, colour, brightness and time.
 */
public class ColorFlowAttrs {

	private final int index;
	private final int red;
	private final int green;
	private final int blue;
	private final int brightness;
	private final int time;

	public ColorFlowAttrs(int index, int red, int green, int blue, int brightness, int time) {
		this.index = index;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.brightness = brightness;
		this.time = time;
	}

	public int getIndex() {
		return index;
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

	public int getTime() {
		return time;
	}
}
