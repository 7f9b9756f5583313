/*
 * A single source of scenes, so every stored status is 0.
 */
package com.drasanex.common.models.enums;

/**
 * Where a scene comes from; SceneModel.status stores the ordinal.
 */
public enum SceneType {
	LOCAL
}
