package com.tellenix.eldorado.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.EldoradoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the engine's local notifications as alarms. The JSON is a list of entries such as
 * {"uid":7,"seconds":3600,"body":"Hi __NAME__, come back!","name":"Ann","action":"open",
 * "tracking_code":"t1","sound":"chime"}. Each alarm fires "seconds" from now as a
 * create_local_notif broadcast to LocalNotificationReceiver with the other fields as its
 * localnotif.* extras; the uid is also the alarm's request code. Each call cancels the alarms the
 * previous call scheduled, whose uids are kept in DefaultsManager.
 */
public enum LocalNotificationManager
{
	INSTANCE;

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LocalNotificationManager.class);
	private static final String KEY_SCHEDULED_IDS = "localnotif.scheduled_ids";
	private static final String[] STRING_KEYS = { "body", "action", "name", "tracking_code", "sound" };

	private static Intent alarmIntent(Context context)
	{
		return new Intent(context, LocalNotificationReceiver.class).setAction("com.tellenix.eldorado.action.create_local_notif");
	}

	public void setLocalNotifications(String json)
	{
		Context context = EldoradoApplication.getContext();
		Intent[] intents;
		long[] fireTimes;
		// Everything is read before anything changes, so malformed JSON leaves the earlier alarms.
		try
		{
			JSONArray list = new JSONArray(json);
			intents = new Intent[list.length()];
			fireTimes = new long[list.length()];
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject entry = list.getJSONObject(i);
				intents[i] = alarmIntent(context).putExtra("localnotif.uid", entry.optInt("uid"));
				for (String key : STRING_KEYS)
					if (!entry.isNull(key))
						intents[i].putExtra("localnotif." + key, entry.getString(key));
				fireTimes[i] = System.currentTimeMillis() + entry.optLong("seconds") * 1000;
			}
		}
		catch (JSONException e)
		{
			logger.error("Malformed local notifications, none scheduled. json={} e={}", json, e.toString());
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String uid : DefaultsManager.getStringSetKindle(KEY_SCHEDULED_IDS))
			alarmManager.cancel(PendingIntent.getBroadcast(context, Integer.parseInt(uid), alarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
		DefaultsManager.remove(KEY_SCHEDULED_IDS);

		for (int i = 0; i < intents.length; i++)
		{
			int uid = intents[i].getIntExtra("localnotif.uid", 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, fireTimes[i], PendingIntent.getBroadcast(context, uid, intents[i], PendingIntent.FLAG_UPDATE_CURRENT));
			DefaultsManager.addToStringSetKindle(KEY_SCHEDULED_IDS, String.valueOf(uid));
			logger.debug("Scheduled local notification uid={} at={}", uid, fireTimes[i]);
		}
	}
}
