// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils.http.client;

/**
 * Holds the request methods HttpUtils.send accepts.
 */
public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET here; the library lists more methods.
		 */
		GET
	}
}
