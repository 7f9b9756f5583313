/*
 * Each ordinal also indexes LightFixture's NAMES, and NetworkService maps advertised names to
 * these.
 */
package com.drasanex.common.models.enums;

/**
 * The kind of light. Ordinals are stored in DeviceModel.productType, so the order stays as is:
 * the models in the order they came out (Blue, Blue II, then the strips), new ones go at the end.
 */
public enum ProductType {
	BLUE, BLUEII, BLUESTRIPS
}
