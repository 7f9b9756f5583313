/*
 * Immutable pair of colour temperature and brightness, built by BLECMDParser from a CLTMP text and
 * read by BLECMDGenerator.
 */
package com.drasanex.common.models;

/**
 * A colour temperature and a brightness.
 */
public class SunshineAttrs {

	private final int temperature;
	private final int brightness;

	public SunshineAttrs(int temperature, int brightness) {
		this.temperature = temperature;
		this.brightness = brightness;
	}

	public int getTemperature() {
		return temperature;
	}

	public int getBrightness() {
		return brightness;
	}
}
