/*
 * States that AbsNetworkService reports to connection handlers, one handler method each.
 */
package com.drasanex.common.models.enums;

/**
 * Connection state of a light; OFFLINE means the last scan did not see it.
 */
public enum ConnState {
	CONNECTED, CONNECTING, DISCONNECTED, OFFLINE
}
