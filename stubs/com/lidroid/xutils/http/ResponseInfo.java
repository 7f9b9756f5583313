// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils.http;

/**
 * The answer of a successful request; result is the response body as text.
 */
public class ResponseInfo<T> {

	public T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
