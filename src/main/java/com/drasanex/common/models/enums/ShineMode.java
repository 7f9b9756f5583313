/*
 * BLECMDParser.getShineMode yields only RGB or SUNSHINE from a light's state, never FLOWING_COLOR.
 */
package com.drasanex.common.models.enums;

/**
 * How a light shines. The order is DiskView's mode numbers (0 colour, 1 colour temperature, 2 colour
 * flow, as ScreenHome's getMode() branches use them); SceneModel.mode stores the ordinal.
 */
public enum ShineMode {
	RGB, SUNSHINE, FLOWING_COLOR
}
