package com.drasanex.blue.utils;

/**
 * Action names share the com.drasanex.blue prefix. Senders and receivers must use identical
 * strings, so changing a value breaks matching.
 */
public class DrasanexAction {

    public static final String DEVICE_FOUND = "com.drasanex.blue.DEVICE_FOUND";
    public static final String DEVICE_NONE_CONNECTED = "com.drasanex.blue.DEVICE_NONE_CONNECTED";
    public static final String DEVICE_CONNECTED = "com.drasanex.blue.DEVICE_CONNECTED";
    public static final String DEVICE_DISCONNECTED = "com.drasanex.blue.DEVICE_DISCONNECTED";
    public static final String DEVICE_DEVICE_CONNECTED = "com.drasanex.blue.DEVICE_DEVICE_CONNECTED";
    public static final String DEVICE_DELAYNOTIFICATION = "com.drasanex.blue.DEVICE_DELAYNOTIFICATION";

}
