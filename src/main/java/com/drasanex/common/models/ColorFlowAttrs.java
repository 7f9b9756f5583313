/*
 * Adds a step index and a time to an immutable colour and brightness.
 */
package com.drasanex.common.models;

/**
 * One step of a colour flow: its index and time, besides its colour and brightness.
 */
public class ColorFlowAttrs extends ColorAttrs {

	private final int index;
	private final int time;

	public ColorFlowAttrs(int index, int red, int green, int blue, int brightness, int time) {
		super(red, green, blue, brightness);
		this.index = index;
		this.time = time;
	}

	public int getIndex() {
		return index;
	}

	public int getTime() {
		return time;
	}
}
