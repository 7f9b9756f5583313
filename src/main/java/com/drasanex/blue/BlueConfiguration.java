/*
 * Holds app-wide constants: a debug flag that gates BlueLogger calls, two counts, and the string
 * keys used for light-list row maps and scenes.
 */
package com.drasanex.blue;

public class BlueConfiguration {
    public static final boolean DEBUG = true;
    public static final int DISCO_LINE_NUM = 360;
    public static final int SEGMENT_NUM = 12;
    public static final String LIGHT_LIST_KEY_SELECTED = "selected";
    public static final String LIGHT_LIST_KEY_NAME = "name";
    public static final String LIGHT_LIST_KEY_STATE = "state";
    public static final String LIGHT_LIST_KEY_ADDRESS = "address";
    public static final String SCENE_KEY = "scene";
}
