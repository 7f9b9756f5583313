/*
 * Names written unchanged on the effect characteristic by getGradualCommand.
 */
package com.drasanex.common.models.enums;

/**
 * Gradual change modes sent to a light by their names.
 */
public enum GradualMode {
	TH, TS
}
