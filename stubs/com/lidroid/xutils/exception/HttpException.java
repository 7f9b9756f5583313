// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils.exception;

/**
 * Handed to RequestCallBack.onFailure when a request fails or answers with a non-2xx status.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
