/*
 * Mutable pair of a timer's minutes and its status code.
 */
package com.drasanex.common.models;

/**
 * A delay timer: its time in minutes and its status.
 */
public class DelayAttrs {

	/**
	 * Minutes, which the setter can change after construction.
	 */
	private int time;
	private int status;

	public DelayAttrs(int time, int status) {
		this.time = time;
		this.status = status;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
