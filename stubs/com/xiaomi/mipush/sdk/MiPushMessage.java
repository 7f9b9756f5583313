// Stand-in for the push service's client side (com.xiaomi.mipush.sdk): only what this app calls.
package com.xiaomi.mipush.sdk;

/**
 * A message pushed to the app; its content is the text the sender wrote.
 */
public class MiPushMessage {

	private final String content;

	public MiPushMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
