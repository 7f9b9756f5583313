/*
 * Lifecycle contract of two calls, start() and stop(), each with a boolean result.
 */
package com.drasanex.common.services;

/**
 * A service that can be started and stopped; each returns whether it did anything.
 */
public interface IBaseService {

	boolean start();

	boolean stop();
}
