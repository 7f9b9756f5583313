// Stand-in for the push service's client side (com.xiaomi.mipush.sdk): only what this app calls.
package com.xiaomi.mipush.sdk;

/**
 * The result of a command the app sent to the push service, such as registering.
 */
public class MiPushCommandMessage {

	private final String command;
	private final String category;

	public MiPushCommandMessage(String command, String category) {
		this.command = command;
		this.category = category;
	}

	public String getCommand() {
		return command;
	}

	public String getCategory() {
		return category;
	}
}
