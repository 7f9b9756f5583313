/*
 * Names written unchanged on the effect characteristic; TH and TS match GradualMode's.
 */
package com.drasanex.common.models.enums;

/**
 * Light settings sent to a light by their names.
 */
public enum LightSettingMode {
	TH, TS, DF
}
