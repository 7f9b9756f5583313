/*
 * Registers and unregisters light-list handlers, with a boolean result for each call.
 */
package com.drasanex.common.events;

/**
 * Keeps the handlers that hear of light list changes.
 */
public interface ILightListEventDispatcher {

	boolean addLightListEventHandler(ILightListEventHandler handler);

	boolean removeLightListEventHandler(ILightListEventHandler handler);
}
