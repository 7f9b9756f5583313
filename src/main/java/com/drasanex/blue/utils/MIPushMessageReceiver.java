/*
 * Turns push-service payloads into status-bar notifications that open the home screen. The push
 * SDK calls onReceiveMessage with the message; its content is parsed as JSON, and a "type" of 1 or
 * 2 builds a notification whose tap starts ScreenHome with "isPush" and the type as extras.
 * Command results are only logged. Any other type, or a payload that fails to parse, shows
 * nothing.
 */
package com.drasanex.blue.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.drasanex.blue.R;
import com.drasanex.blue.screens.ScreenHome;

import org.json.JSONException;
import org.json.JSONObject;

public class MIPushMessageReceiver extends PushMessageReceiver {

	/**
	 * Reassigned on every received message and read only within that call, so they keep no state
	 * between messages.
	 */
	private NotificationManager mNotificationManager;
	private Notification notification;
	private PendingIntent updatePendingIntent;

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		// Command and category are joined with no separator.
		Log.d("push", message.getCommand() + message.getCategory());
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		String pushMessage = message.getContent();
		Log.d("push", pushMessage);
		try {
			JSONObject jsonObject = new JSONObject(pushMessage);
			// A missing or non-integer "type" throws JSONException, which jumps to the catch and
			// shows no notification.
			int type = jsonObject.getInt("type");
			// The value is discarded, but a payload without a "content" string still throws here
			// and shows no notification.
			jsonObject.getString("content");
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Branches 2 and 1 differ only in the ticker text and the "type" extra; the title,
			// text, icon and tap target are the same.
			if (type == 2) {
				notification = new Notification();
				notification.icon = R.drawable.icon_blue;
				notification.tickerText = "有新版本";
				Intent updateIntent = new Intent(context, ScreenHome.class);
				updateIntent.putExtra("isPush", true);
				updateIntent.putExtra("type", 2);
				// CLEAR_TOP closes any activities above an existing ScreenHome in the task, so
				// that instance receives the extras.
				updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The fixed request code 300 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				// replaces its extras, so tapping an older notification also opens with the newest
				// "type".
				updatePendingIntent = PendingIntent.getActivity(context, 300,
						updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, "有更新了", "有新版本了,点我更新",
						updatePendingIntent);
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// Both branches post under the same id, so a second message replaces the shown
				// notification rather than adding one.
				mNotificationManager.notify(R.layout.slidingmenumain,
						notification);
			}
			if (type == 1) {
				notification = new Notification();
				notification.icon = R.drawable.icon_blue;
				notification.tickerText = "固件升级";
				Intent updateIntent = new Intent(context, ScreenHome.class);
				updateIntent.putExtra("isPush", true);
				updateIntent.putExtra("type", 1);
				updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				updatePendingIntent = PendingIntent.getActivity(context, 300,
						updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, "有更新了", "有新版本了,点我更新",
						updatePendingIntent);
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(R.layout.slidingmenumain,
						notification);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
