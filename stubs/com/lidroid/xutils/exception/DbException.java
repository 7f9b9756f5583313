// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils.exception;

/**
 * Thrown by DbUtils when a database or reflection step fails; the cause is kept.
 */
public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(Throwable cause) {
		super(cause);
	}
}
