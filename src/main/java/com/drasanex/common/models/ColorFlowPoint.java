/*
 * Mutable public fields the editor writes directly.
 */
package com.drasanex.common.models;

/**
 * A point of the colour flow being edited on the home screen.
 */
public class ColorFlowPoint {

	public int color;
	public int brightness;
	public int time;
}
