// Stand-in for the push service's client side (com.xiaomi.mipush.sdk): only what this app calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the push service's broadcasts into calls: ACTION_RECEIVE_MESSAGE (the message text in the
 * extra "content") into onReceiveMessage, ACTION_COMMAND_RESULT (extras "command" and "category")
 * into onCommandResult. Other actions are ignored.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
			onReceiveMessage(context, new MiPushMessage(intent.getStringExtra("content")));
		} else if (ACTION_COMMAND_RESULT.equals(intent.getAction())) {
			onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
					intent.getStringExtra("category")));
		}
	}

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
