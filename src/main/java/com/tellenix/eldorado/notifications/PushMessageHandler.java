package com.tellenix.eldorado.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tellenix.eldorado.CONST;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.JNIUtils;

import org.json.JSONObject;

/**
 * Handles a push message bundle as ADMMessageHandler handles an ADM message: the payload
 * {"aps":{"alert":message},"extra":extra} goes to Lua in the foreground, otherwise a
 * create_push_notif broadcast asks LocalNotificationReceiver for a notification.
 */
public class PushMessageHandler
{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PushMessageHandler.class);

	public static void handleMessage(Bundle data, boolean inForeground)
	{
		// ADM sends the text as "message", GCM as "body".
		String message = data.containsKey("message") ? data.getString("message") : data.getString("body");
		// Extra is inserted as raw JSON; missing or blank becomes {}.
		String customData = data.getString("extra");
		if (customData == null || customData.trim().length() == 0)
			customData = "{}";
		String payload = "{\"aps\":{\"alert\":" + JSONObject.quote(String.valueOf(message)) + "},\"extra\":" + customData + "}";

		if (inForeground)
		{
			logger.info("In foreground, sending push to lua: '{}'", payload);
			JNIUtils.callLuaHandleCommand(CONST.kLBMessage_pnReceived, payload);
			return;
		}

		Context context = EldoradoApplication.getContext();
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.setAction("com.tellenix.eldorado.action.create_push_notif");
		intent.putExtra("localnotif.body", message);
		intent.putExtra("localnotif.payload", payload.substring(0, payload.length() - 1) + ", \"origin\":\"resume\"}");
		intent.putExtra("localnotif.title", data.getString("title"));
		logger.info("In background, asking for a push notification '{}'", payload);
		context.sendBroadcast(intent);
	}
}
